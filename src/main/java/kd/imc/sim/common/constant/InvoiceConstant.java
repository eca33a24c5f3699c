package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * Invoice amounts used in calculations.
 */
public class InvoiceConstant {
    /** One cent, the rounding difference moved between lines. */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
}
