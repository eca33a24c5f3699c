// Control of pending invoices (sim_vatinvoice) of the invoicing batch.
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

public class WaitInvoiceControl {

    /**
     * Of these failed invoices, those that were in fact issued, each as fplsh (serial number),
     * fpdm (invoice code) and fphm (invoice number). An invoice counts as issued when it carries
     * an invoice number.
     */
    public List<JSONObject> getIssuedInvoiceList(DynamicObject[] invoices) {
        List<JSONObject> issued = new ArrayList<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
                JSONObject json = new JSONObject();
                json.put("fplsh", invoice.getString("orderno"));
                json.put("fpdm", invoice.getString("invoicecode"));
                json.put("fphm", invoice.getString("invoiceno"));
                issued.add(json);
            }
        }
        return issued;
    }
}
