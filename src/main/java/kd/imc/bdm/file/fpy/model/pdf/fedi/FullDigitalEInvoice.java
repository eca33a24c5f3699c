/*
 * A mutable holder for the values printed on an all-electronic invoice: the parties, the totals,
 * the issuer and remark text, and a list of line items. Header values are set one by one through
 * setters. The item list is created once and filled through getItems(), since it has no setter.
 * Nothing here computes or checks values, so no code here makes the totals or the amount in words
 * agree with the items.
 */
package kd.imc.bdm.file.fpy.model.pdf.fedi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** The content printed on an all-electronic invoice file. */
public class FullDigitalEInvoice {
    private String invoiceNo;
    private String issueTime;
    private String buyerName;
    private String buyerTaxNo;
    private String sellerName;
    private String sellerTaxNo;
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal totalAmount;
    /**
     * Kept as text apart from totalAmount; neither is derived from the other here.
     */
    private String totalAmountCn;
    private String drawer;
    private String remark;
    /**
     * Final and never replaced, so lines are added to the list returned by getItems(); it starts
     * empty, never null.
     */
    private final List<Item> items = new ArrayList<>();

    /** One printed line. */
    public static class Item {
        /**
         * Item fields are public and unset at first, so each BigDecimal stays null until a caller
         * assigns it.
         */
        public String name;
        public String specification;
        public String unit;
        public BigDecimal num;
        public BigDecimal price;
        public BigDecimal amount;
        public BigDecimal taxRate;
        public BigDecimal tax;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getTotalAmountCn() {
        return totalAmountCn;
    }

    public void setTotalAmountCn(String totalAmountCn) {
        this.totalAmountCn = totalAmountCn;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes change this invoice's items.
     */
    public List<Item> getItems() {
        return items;
    }
}
