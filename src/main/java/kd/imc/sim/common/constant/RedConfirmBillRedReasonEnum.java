package kd.imc.sim.common.constant;

/**
 * Red-flush reasons: code as on the red confirm bill, billCode as on the original bill.
 */
public enum RedConfirmBillRedReasonEnum {
    INVOICE_ERR("01", "1"), SALES_RETURN("02", "2"), SERVICE_STOP("03", "3"), SALES_ALLOWANCE("04", "4");

    private final String code;
    private final String billCode;

    RedConfirmBillRedReasonEnum(String code, String billCode) {
        this.code = code;
        this.billCode = billCode;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /** The bill's reason for a red confirm bill's reason code; null when unknown. */
    public static String getBillCodeByCode(String code) {
        for (RedConfirmBillRedReasonEnum e : values()) {
            if (e.code.equals(code)) {
                return e.billCode;
            }
        }
        return null;
    }
}
