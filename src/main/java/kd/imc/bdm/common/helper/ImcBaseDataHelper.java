package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;

/** Filters over imc base data. */
public final class ImcBaseDataHelper {
    private ImcBaseDataHelper() {
    }

    /** Enabled invoice-type rules (bdm_invoicetype_manage) of the organisation; callers may extend it. */
    public static QFilter getInvoiceTypeManage(Long orgId) {
        return new QFilter("org", "=", orgId).and("enable", "=", "1");
    }
}
