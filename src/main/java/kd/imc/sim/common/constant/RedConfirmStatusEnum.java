package kd.imc.sim.common.constant;

import com.google.common.collect.ImmutableSet;

/** confirmstatus of a red confirm bill (sim_red_confirm_bill). */
public enum RedConfirmStatusEnum {
    NO_NEED("01", "无需确认"),
    SALER_WAIT_BUYER("02", "销方录入待购方确认"),
    BUYER_WAIT_SALER("03", "购方录入待销方确认"),
    CONFIRMED("04", "购销双方已确认"),
    VOID_BUYER_DENY("05", "作废（销方录入购方否认）"),
    VOID_SALER_DENY("06", "作废（购方录入销方否认）"),
    VOID_TIMEOUT("07", "作废（超72小时未确认）"),
    VOID_REVOKED("08", "作废（发起方已撤销）"),
    VOID_AFTER_CONFIRM("09", "作废（确认后撤销）"),
    VOID_ABNORMAL("10", "作废（异常凭证）");

    /** Voided statuses: such a bill no longer blocks withdrawal and is never reused. */
    public static final ImmutableSet<String> validConfirmStatus = ImmutableSet.of("05", "06", "07", "08", "09", "10");

    private final String code;
    private final String desc;

    RedConfirmStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** Description of a status code; the code itself when unknown. */
    public static String getBillCodeByDesc(String code) {
        for (RedConfirmStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.desc;
            }
        }
        return code;
    }
}
