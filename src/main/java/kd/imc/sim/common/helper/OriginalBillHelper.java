// Deletes the reversal bills (void C, red-flush B) of sim_original_bill together with their relation rows.
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class OriginalBillHelper {

    /** Deletes the void bills made for these invoices (pairs of invoice code, invoice number). */
    public static void invalidBillDelete(List<Pair<String, String>> invoiceCodeNos) {
        List<Object> ids = new ArrayList<>();
        addBillIds(ids, "C", "invoicecode", "invoiceno", invoiceCodeNos);
        deleteBills(ids);
    }

    /** Deletes the given red bills and the red bills raised against the voided invoices, a reversal going with its invoice. */
    public static void redBillDelete(List<DynamicObject> redBills, List<Pair<String, String>> invalidInvoiceCodeNos) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject redBill : redBills) {
            ids.add(redBill.getPkValue());
        }
        addBillIds(ids, "B", "blueinvoicecode", "blueinvoiceno", invalidInvoiceCodeNos);
        deleteBills(ids);
    }

    private static void addBillIds(List<Object> ids, String sourceType, String codeField, String noField, List<Pair<String, String>> codeNos) {
        for (Pair<String, String> codeNo : codeNos) {
            QFilter filter = new QFilter("billsourcetype", "=", sourceType).and(codeField, "=", codeNo.getLeft()).and(noField, "=", codeNo.getRight());
            for (DynamicObject bill : BusinessDataServiceHelper.load("sim_original_bill", "id", filter.toArray())) {
                ids.add(bill.getPkValue());
            }
        }
    }

    private static void deleteBills(List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete("sim_bill_relation", new QFilter("tbillid", "in", ids).toArray());
        DeleteServiceHelper.delete("sim_bill_inv_relation", new QFilter("sbillid", "in", ids).toArray());
        DeleteServiceHelper.delete("sim_original_bill", new QFilter("id", "in", ids).toArray());
    }
}
