package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * Invoice type codes: 004 paper special, 007 paper normal, 026 electronic normal,
 * 028 electronic special, 081 all-electric special, 082 all-electric normal.
 */
public final class InvoiceUtils {
    private static final List<String> SPECIAL = Arrays.asList("004", "028");
    private static final List<String> NORMAL = Arrays.asList("007", "026");
    private static final List<String> ALL_E = Arrays.asList("081", "082");
    private static final String ALL_E_SPECIAL = "081";

    private InvoiceUtils() {
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return SPECIAL.contains(invoiceType);
    }

    public static boolean isNormalInvoice(String invoiceType) {
        return NORMAL.contains(invoiceType);
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return ALL_E.contains(invoiceType);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return ALL_E_SPECIAL.equals(invoiceType);
    }

    /** Types whose red flush goes through a red confirm bill: the all-electric ones. */
    public static boolean isEtcInvoice(String invoiceType) {
        return isAllEInvoice(invoiceType);
    }

    public static List<String> getSpecialInvoiceType() {
        return SPECIAL;
    }

    public static List<String> getNormalInvoiceType() {
        return NORMAL;
    }

    public static List<String> getAllEInvoiceType() {
        return ALL_E;
    }

    /** sim_vatinvoice filter by number, and by code when one is given (all-electric ones have none). */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
