package kd.imc.sim.common.constant;

/**
 * What a validation runs for.
 */
public enum ValidTypeEnum {
    BILL, INVOICE
}
