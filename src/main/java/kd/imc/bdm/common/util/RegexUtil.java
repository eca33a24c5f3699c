/*
 * Checks the format of taxpayer ids, invoice numbers and invoice codes, each with an anchored
 * regular expression; a null value fails instead of throwing.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

public final class RegexUtil {
    /** Taxpayer id: 15, 17, 18 or 20 digits/upper-case letters. */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20})$");
    /**
     * Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9, so full-width digits fail.
     */
    private static final Pattern INVOICE_NO = Pattern.compile("^\\d{8}$");
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("^\\d{20}$");
    private static final Pattern PAPER_CODE = Pattern.compile("^\\d{10}$");
    private static final Pattern ETC_CODE = Pattern.compile("^\\d{12}$");

    private RegexUtil() {
    }

    /**
     * Only upper-case letters pass and nothing is trimmed here, so input must be normalised first;
     * a 16- or 19-character value fails.
     */
    public static boolean isNsrsbh(String value) {
        return matches(NSRSBH, value);
    }

    /** Invoice number of a code+number invoice: 8 digits. */
    public static boolean isInvoiceNo(String value) {
        return matches(INVOICE_NO, value);
    }

    /** All-electric invoice number: 20 digits. */
    public static boolean isAllElectricInvoiceNo(String value) {
        return matches(ALL_E_INVOICE_NO, value);
    }

    /** Paper invoice code (004/007): 10 digits. */
    public static boolean isPaperInvoiceCode(String value) {
        return matches(PAPER_CODE, value);
    }

    /** Electronic invoice code (026/028): 12 digits. */
    public static boolean isEtcInvoiceCode(String value) {
        return matches(ETC_CODE, value);
    }

    /**
     * matches() tests the whole string, so a leading or trailing space makes every check fail.
     */
    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }
}
