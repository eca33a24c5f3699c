/*
 * Serializable carrier of one invoice result, pointing back to its source system and bill number
 * and giving the invoice number, code, type, tax-included amount, remark, buyer tax id, buyer name
 * and issue date.
 */
package kd.imc.bdm.common.openapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 通知前置系统的发票结果
 */
public class InvoiceVo implements Serializable {
    /**
     * An explicit serialVersionUID stops Java serialization from deriving one from the class
     * shape, so adding a method does not by itself break reading older serialized instances.
     */
    private static final long serialVersionUID = 1L;

    private String systemSource;
    /**
     * systemSource and billNo are the only fields that point back to the originating bill; the
     * rest describe the invoice itself.
     */
    private String billNo;
    private String invoiceNum;
    private String invoiceCode;
    private String invoiceType;
    /**
     * BigDecimal keeps the amount exact; its scale is whatever the setter receives, as nothing
     * here rounds it.
     */
    private BigDecimal includeTaxAmount;
    private String remark;
    private String buyerTaxpayerId;
    private String buyerName;
    /**
     * The setter keeps the caller's Date object by reference, so later changes to that object show
     * through this getter.
     */
    private Date invoiceDate;

    public String getSystemSource() { return systemSource; }
    public void setSystemSource(String systemSource) { this.systemSource = systemSource; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getInvoiceNum() { return invoiceNum; }
    public void setInvoiceNum(String invoiceNum) { this.invoiceNum = invoiceNum; }
    public String getInvoiceCode() { return invoiceCode; }
    public void setInvoiceCode(String invoiceCode) { this.invoiceCode = invoiceCode; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getBuyerTaxpayerId() { return buyerTaxpayerId; }
    public void setBuyerTaxpayerId(String buyerTaxpayerId) { this.buyerTaxpayerId = buyerTaxpayerId; }
    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }
    public Date getInvoiceDate() { return invoiceDate; }
    public void setInvoiceDate(Date invoiceDate) { this.invoiceDate = invoiceDate; }
}
