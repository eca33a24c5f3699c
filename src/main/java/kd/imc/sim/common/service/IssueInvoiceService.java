package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * Issuing helpers shared by bills and invoices.
 */
public class IssueInvoiceService {
    /** The tax organisation is the main organisation of the seller tax number, else the bill's own. */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject taxOrg = TaxUtils.getOrgDynamicObjectByTaxNo(bill.getString("salertaxno"));
        bill.set("taxorg", taxOrg != null ? taxOrg.getPkValue() : bill.get("orgid_id"));
    }
}
