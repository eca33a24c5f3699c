/*
 * Maps the names of bill-center log operations to the code stored in the log record's
 * operate_type.
 */
package kd.imc.sim.common.constant;

/**
 * 账单中心日志的操作类型（sim_bill_log.operate_type）
 */
public enum BillCenterLogEnum {
    // 回填发票
    INVOICE_FILL_IN_OP_TYPE("6");

    private final String billStatus;

    BillCenterLogEnum(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getBillStatus() {
        return billStatus;
    }
}
