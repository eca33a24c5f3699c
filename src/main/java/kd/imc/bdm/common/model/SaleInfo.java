/*
 * Mutable bean of four Strings describing a seller: tax number, name, and a default device and
 * terminal; nothing here fills or validates them.
 */
package kd.imc.bdm.common.model;

/** Seller data of an organization's enterprise. */
public class SaleInfo {
    private String saleTaxNo;
    private String saleName;
    /**
     * The default device and terminal are separate fields, so setting one leaves the other
     * unchanged and null until it is set.
     */
    private String defaultDev;
    private String defaultTerminal;

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }
}
