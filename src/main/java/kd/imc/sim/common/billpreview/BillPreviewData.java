/*
 * One invoice as shown on a preview page, with three static helpers that turn stored values into
 * display text. Party and issuer fields are public; the other header values, the totals and the
 * line and estate-sale lists go through accessors. The totals start at zero and both lists start
 * empty, so a parse that omits them leaves zeros and empty lists instead of nulls.
 */
package kd.imc.sim.common.billpreview;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleItemVo;

/**
 * One previewed invoice, parsed from a serialised "sim_vatinvoice" object, so the field names are
 * the invoice's column names. Public fields are only shown by the preview page.
 */
public class BillPreviewData {
    public String invoicetype;
    public String buyername;
    public String buyertaxno;
    public String buyeraddr;
    public String buyerbank;
    public String salername;
    public String salertaxno;
    public String saleraddr;
    public String salerbank;
    public String remark;
    public String drawer;
    public String payee;
    public String reviewer;
    private String specialtype;
    private String crosscitysign;
    private String simpleaddress;
    private String detailaddress;
    private String address;
    private String batchbelong;
    private String totalamountbig;
    /**
     * A primitive int, so a missing value reads as 0.
     */
    private int billproperties;
    private int billSeq;
    /**
     * Starting at ZERO makes an invoice with no amounts read 0, but setInvoiceamount(null) still
     * puts a null here.
     */
    private BigDecimal invoiceamount = BigDecimal.ZERO;
    private BigDecimal totaltax = BigDecimal.ZERO;
    private BigDecimal totalamount = BigDecimal.ZERO;
    /**
     * setItems replaces the whole list, so a reference taken earlier from getItems() no longer
     * belongs to this object.
     */
    private List<items> items = new ArrayList<>();
    private List<BillEstateSaleItemVo> estatesales = new ArrayList<>();

    /** One invoice line; taxrate becomes a percentage text for display. */
    public static class items {
        public String goodsname;
        public String specification;
        public String unit;
        /**
         * num and unitprice are kept as text, so they show exactly as stored, while amount and tax
         * are BigDecimal.
         */
        public String num;
        public String unitprice;
        public BigDecimal amount;
        public BigDecimal tax;
        public int rowtype;
        /**
         * Holds whatever text was set; nothing here calls taxRateFormat on it, so formatting is a
         * separate step.
         */
        private String taxrate;

        public String getTaxrate() {
            return taxrate;
        }

        public void setTaxrate(String taxrate) {
            this.taxrate = taxrate;
        }
    }

    /** "0.13" becomes "13%"; blank stays blank and text that is not a number is kept. */
    public static String taxRateFormat(String taxRate) {
        // Text already ending in "%" returns unchanged, so formatting "13%" a second time still
        // gives "13%".
        if (StringUtils.isBlank(taxRate) || taxRate.endsWith("%")) {
            return taxRate;
        }
        try {
            // "0.13" moves to 13 and gives "13%"; "0.015" gives "1.5%"; "0.1" moves to 10, which
            // stripTrailingZeros turns into 1E+1, so toPlainString is needed to print "10%".
            return new BigDecimal(taxRate.trim()).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
        } catch (NumberFormatException e) {
            return taxRate;
        }
    }

    /** Cross-city flag as 是/否; blank stays blank. */
    public static String crossCityFormat(String sign) {
        if (StringUtils.isBlank(sign)) {
            return "";
        }
        // "1", "Y" or "true" in any case, and "是", read as yes; every other non-blank value,
        // including "0", "N" and " 1" (it is not trimmed), becomes 否.
        return "1".equals(sign) || "Y".equalsIgnoreCase(sign) || "true".equalsIgnoreCase(sign) || "是".equals(sign) ? "是" : "否";
    }

    /** Region name followed by the detail address, either may be blank. */
    public static String addressFormat(String simpleAddress, String detailAddress) {
        // The two parts are joined with no separator, so region "A" and detail "B" give "AB".
        return StringUtils.trimToEmpty(simpleAddress) + StringUtils.trimToEmpty(detailAddress);
    }

    public String getSpecialtype() {
        return specialtype;
    }

    public void setSpecialtype(String specialtype) {
        this.specialtype = specialtype;
    }

    public String getCrosscitysign() {
        return crosscitysign;
    }

    public void setCrosscitysign(String crosscitysign) {
        this.crosscitysign = crosscitysign;
    }

    public String getSimpleaddress() {
        return simpleaddress;
    }

    public void setSimpleaddress(String simpleaddress) {
        this.simpleaddress = simpleaddress;
    }

    public String getDetailaddress() {
        return detailaddress;
    }

    public void setDetailaddress(String detailaddress) {
        this.detailaddress = detailaddress;
    }

    /**
     * Kept apart from simpleaddress and detailaddress; nothing here fills it from addressFormat.
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBatchbelong() {
        return batchbelong;
    }

    public void setBatchbelong(String batchbelong) {
        this.batchbelong = batchbelong;
    }

    public String getTotalamountbig() {
        return totalamountbig;
    }

    public void setTotalamountbig(String totalamountbig) {
        this.totalamountbig = totalamountbig;
    }

    public int getBillproperties() {
        return billproperties;
    }

    public void setBillproperties(int billproperties) {
        this.billproperties = billproperties;
    }

    public int getBillSeq() {
        return billSeq;
    }

    public void setBillSeq(int billSeq) {
        this.billSeq = billSeq;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    public BigDecimal getTotaltax() {
        return totaltax;
    }

    public void setTotaltax(BigDecimal totaltax) {
        this.totaltax = totaltax;
    }

    public BigDecimal getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(BigDecimal totalamount) {
        this.totalamount = totalamount;
    }

    public List<items> getItems() {
        return items;
    }

    public void setItems(List<items> items) {
        this.items = items;
    }

    public List<BillEstateSaleItemVo> getEstatesales() {
        return estatesales;
    }

    public void setEstatesales(List<BillEstateSaleItemVo> estatesales) {
        this.estatesales = estatesales;
    }
}
