package kd.imc.sim.common.service.issueinvoice.impl;

/**
 * All-electric invoice issuing rules.
 */
public class AllEleIssueInvoiceImpl {
    /** Whether the bank account is printed: "1", "Y" or "true". */
    public static boolean checkShowBank(String showBank) {
        return "1".equals(showBank) || "Y".equalsIgnoreCase(showBank) || "true".equalsIgnoreCase(showBank);
    }
}
