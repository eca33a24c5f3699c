package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * All-electric authorisation of a seller.
 */
public class AllEleAuthHelper {
    /** A paper invoice of a seller switched to the all-electric platform is an "electric paper" invoice. */
    public static boolean elePaperSetValue(String sellerTaxNo, String invoiceType) {
        if (!InvoiceUtils.isSpecialInvoice(invoiceType) && !InvoiceUtils.isNormalInvoice(invoiceType)) {
            return false;
        }
        DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "alleleauth",
                new QFilter("number", "=", sellerTaxNo).toArray());
        return enterprise != null && enterprise.getBoolean("alleleauth");
    }

    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }
}
