// One negative bill sent for matching against original blue invoices.
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

/**
 * No field has a default, so items, like every other field, is null until set. Readers must check
 * for null rather than expect an empty list.
 */
public class BillMatchVo {
    private String billNo;
    private String orgCode;
    /**
     * The tax number is spelled salerTaxNo while the name is sellerName. Bean property names
     * follow these accessors, so each must be used with its own spelling.
     */
    private String salerTaxNo;
    private String sellerName;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    private String redReason;
    /**
     * setItems stores the given list itself, and getItems returns that same list, so changes made
     * through either one affect this bill.
     */
    private List<MatchBillDetailVo> items;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    /**
     * Passing null is accepted and leaves the bill without any lines.
     */
    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }
}
