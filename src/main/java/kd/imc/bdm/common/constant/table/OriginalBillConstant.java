// Constants of the invoicing application bill (sim_original_bill).
package kd.imc.bdm.common.constant.table;

public class OriginalBillConstant {
    /** billsourcetype: C void bill, B red-flush bill, both made by reversing an issued bill. */
    public static final String SOURCE_TYPE_INVALID = "C";
    public static final String SOURCE_TYPE_RED = "B";

    /** Void and red-flush bills carry reverse relations that a withdrawal must also remove. */
    public static boolean isSpecialSourcType(String billSourceType) {
        return SOURCE_TYPE_INVALID.equals(billSourceType) || SOURCE_TYPE_RED.equals(billSourceType);
    }
}
