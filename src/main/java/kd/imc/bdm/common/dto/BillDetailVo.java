/*
 * Holds one detail line of a pushed bill. Through its second constructor it also builds discount
 * lines, deriving the net or gross amount from the amount and tax passed in. Unannotated fields
 * fall back to their lower-cased names. The mappings cross over: goodsCode is saved as spbm, while
 * revenueCode is saved as goodscode. The three amounts and deduction start at zero, lineProperty
 * starts at 2 and the other references start null.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * One line of a pushed bill; annotated fields name the sim_original_bill_item column they are saved to.
 */
public class BillDetailVo {
    @BeanFieldAnnotation("goodsname")
    private String goodsName;
    /**
     * The bean's goodsCode goes to column spbm and its revenueCode to column goodscode, so the
     * column named goodscode does not hold goodsCode.
     */
    @BeanFieldAnnotation("spbm")
    private String goodsCode;
    @BeanFieldAnnotation("goodscode")
    private String revenueCode;
    /**
     * Unannotated, so it maps to revenuename. goodsId and specification likewise map to goodsid
     * and specification.
     */
    private String revenueName;
    private Long goodsId;
    private String specification;
    @BeanFieldAnnotation("unit")
    private String units;
    /**
     * Quantity and unit price are kept as text, so this bean does no numeric parsing or rounding
     * on them.
     */
    @BeanFieldAnnotation("num")
    private String quantity;
    @BeanFieldAnnotation("unitprice")
    private String price;
    /**
     * This is the net amount, unannotated and saved as amount. The discount constructor keeps
     * amount plus taxAmount equal to includeTaxAmount.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    @BeanFieldAnnotation("tax")
    private BigDecimal taxAmount = BigDecimal.ZERO;
    /**
     * Saved as taxamount. alternateNames lets fastjson also read a JSON key taxamount into this
     * field, so a request may use either includeTaxAmount or the column name.
     */
    @BeanFieldAnnotation("taxamount")
    @JSONField(alternateNames = "taxamount")
    private BigDecimal includeTaxAmount = BigDecimal.ZERO;
    /**
     * The rate is text and is copied unchanged onto discount lines by the second constructor.
     */
    @BeanFieldAnnotation("taxrate")
    private String taxRate;
    private BigDecimal deduction = BigDecimal.ZERO;
    /**
     * Saved as rowtype. Lines from the no-argument constructor keep 2; discount lines from the
     * other constructor get 1.
     */
    @BeanFieldAnnotation("rowtype")
    private Integer lineProperty = 2;
    @BeanFieldAnnotation("privilegeflag")
    private Integer privilegeFlag;
    @BeanFieldAnnotation("privilegecontent")
    private String privilegeContent;
    private String materialType;
    /**
     * Saved as extjsontext, the same target name BillVo uses for its own extJson; it stays null
     * unless set.
     */
    @BeanFieldAnnotation("extjsontext")
    private JSONObject extJson;
    private String detailId;
    /**
     * Saved as billsourceid. detailId, above it, has no annotation and maps to detailid.
     */
    @BeanFieldAnnotation("billsourceid")
    private String billSourceId;
    private Integer detailRowNo;
    /**
     * Starts null, unlike the zero-initialised amounts, so a caller must check it before doing
     * arithmetic with it.
     */
    private BigDecimal remainAmount;
    /**
     * The ori fields hold separate name, quantity, unit and unit-price values alongside goodsname,
     * num, unit and unitprice. originalSeq is saved as originalseq.
     */
    @BeanFieldAnnotation("originalseq")
    private Integer originalSeq;
    @BeanFieldAnnotation("origoodsname")
    private String oriGoodsName;
    @BeanFieldAnnotation("orinum")
    private String oriNum;
    @BeanFieldAnnotation("oriunit")
    private String oriUnit;
    @BeanFieldAnnotation("oriunitprice")
    private String oriUnitPrice;
    /**
     * Unannotated and null by default; it maps to originalincludetaxamount.
     */
    private BigDecimal originalIncludeTaxAmount;
    /**
     * extraField through extraField5 map to extrafield through extrafield5 by the lower-case rule.
     */
    private String extraField;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;

    /**
     * Leaves every field at its default: zero amounts and deduction, lineProperty 2, and
     * everything else null.
     */
    public BillDetailVo() {
    }

    /** A discount line for the line it follows: negative amount, same tax rate, codes and privilege. */
    public BillDetailVo(String goodsName, BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode,
                        String revenueName, Integer privilegeFlag, String privilegeContent, Integer includeTaxFlag) {
        // Only the name, rate, tax, revenue code and name, and privilege values are copied.
        // goodsCode, units, quantity, price and the other fields keep their defaults, and
        // deduction stays zero.
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        // Overrides the default 2, so the row is saved with rowtype 1.
        this.lineProperty = 1;
        // Only an explicit 1 treats the given amount as tax-inclusive; null or any other value
        // takes the else branch. Both branches need non-null amount and taxAmount, or the subtract
        // or add call throws.
        if (includeTaxFlag != null && includeTaxFlag == 1) {
            // Example with the flag set to 1: amount -113 and taxAmount -13 give includeTaxAmount
            // -113 and amount -100.
            this.includeTaxAmount = amount;
            this.amount = amount.subtract(taxAmount);
        } else {
            // Example without the flag: amount -100 and taxAmount -13 give amount -100 and
            // includeTaxAmount -113.
            this.amount = amount;
            this.includeTaxAmount = amount.add(taxAmount);
        }
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getRevenueName() {
        return revenueName;
    }

    public void setRevenueName(String revenueName) {
        this.revenueName = revenueName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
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

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    /**
     * Stores only this value. amount and taxAmount are not adjusted, so a caller who changes one
     * amount must keep the three in line.
     */
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public Integer getLineProperty() {
        return lineProperty;
    }

    /**
     * Stored as given. Setting 1 makes an ordinary line look like the rows the discount
     * constructor builds.
     */
    public void setLineProperty(Integer lineProperty) {
        this.lineProperty = lineProperty;
    }

    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    /**
     * The object is stored by reference, so later changes to it through the caller's handle show
     * up here.
     */
    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(Long goodsId) {
        this.goodsId = goodsId;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getBillSourceId() {
        return billSourceId;
    }

    public void setBillSourceId(String billSourceId) {
        this.billSourceId = billSourceId;
    }

    public Integer getDetailRowNo() {
        return detailRowNo;
    }

    public void setDetailRowNo(Integer detailRowNo) {
        this.detailRowNo = detailRowNo;
    }

    public BigDecimal getRemainAmount() {
        return remainAmount;
    }

    public void setRemainAmount(BigDecimal remainAmount) {
        this.remainAmount = remainAmount;
    }

    public Integer getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(Integer originalSeq) {
        this.originalSeq = originalSeq;
    }

    public String getOriGoodsName() {
        return oriGoodsName;
    }

    public void setOriGoodsName(String oriGoodsName) {
        this.oriGoodsName = oriGoodsName;
    }

    public String getOriNum() {
        return oriNum;
    }

    public void setOriNum(String oriNum) {
        this.oriNum = oriNum;
    }

    public String getOriUnit() {
        return oriUnit;
    }

    public void setOriUnit(String oriUnit) {
        this.oriUnit = oriUnit;
    }

    public String getOriUnitPrice() {
        return oriUnitPrice;
    }

    public void setOriUnitPrice(String oriUnitPrice) {
        this.oriUnitPrice = oriUnitPrice;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }
}
