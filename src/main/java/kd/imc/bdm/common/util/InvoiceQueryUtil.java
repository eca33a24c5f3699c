/*
 * Gives invoice lookups a filter on the number, plus the code when one is given, by delegating to
 * InvoiceUtils.getInvoiceFilter.
 */
package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;

/** Filters for sim_vatinvoice lookups. */
public final class InvoiceQueryUtil {
    private InvoiceQueryUtil() {
    }

    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        return InvoiceUtils.getInvoiceFilter(invoiceCode, invoiceNo);
    }
}
