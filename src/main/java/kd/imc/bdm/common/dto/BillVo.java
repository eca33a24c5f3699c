/*
 * Holds one pushed invoice application bill and its detail lines, and does nothing beyond storing
 * values. Fields without BeanFieldAnnotation fall back to their lower-cased names, so renaming
 * such a field also renames the property it is saved to. billDetail names the entry
 * sim_original_bill_item and holds BillDetailVo lines, which map through their own annotations.
 * Five BigDecimal amounts and three Integer flags start at zero, condition starts false, and the
 * other references, including originalIncludeTaxAmount and billProperty, start null.
 */
package kd.imc.bdm.common.dto;

import com.alibaba.fastjson.JSONObject;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;

import java.math.BigDecimal;
import java.util.List;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

/**
 * Invoice application bill as pushed through the open API; annotated fields name the sim_original_bill column they are saved to.
 */
public class BillVo {
    /**
     * Saved as orgid. orgCode below has no annotation and maps to orgcode.
     * ApiErrCodeEnum.NON_SELLER_INFO covers a bill where orgCode and sellerTaxpayerId are both
     * empty.
     */
    @BeanFieldAnnotation("orgid")
    private Long orgId;
    private String orgCode;
    /**
     * Unannotated, so it is saved as billno. ApiErrCodeEnum.FIND_ORDER_NO covers it being empty.
     */
    private String billNo;
    /**
     * The bill date travels as text and this bean never parses it.
     */
    private String billDate;
    private String billSource;
    /**
     * ApiErrCodeEnum.BILL_WITHDRAW_SYSTEMSOURCE_NULL covers withdrawing a bill that was not pushed
     * through the interface.
     */
    private String systemSource;
    private String invoiceType;
    private String specialType;
    /**
     * autoInvoice and autoMerge default to 0, not null. ApiErrCodeEnum.BILL_PUSH_IS_AUTO covers an
     * auto-merged bill that is not also marked for auto invoicing.
     */
    private Integer autoInvoice = 0;
    private Integer autoMerge = 0;
    /**
     * Has no default, so it stays null unless sent; it is saved as billproperties.
     */
    @BeanFieldAnnotation("billproperties")
    private Integer billProperty;
    /**
     * Saved as hsbz, with 0 as the default. BillDetailVo's discount constructor takes the same
     * kind of Integer flag and treats only 1 as tax-inclusive, and anything else, null included,
     * as tax-exclusive.
     */
    @BeanFieldAnnotation("hsbz")
    private Integer includeTaxFlag = 0;
    private String buyerName;
    /**
     * ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK caps this at 20 characters; this bean does not
     * enforce the cap.
     */
    @BeanFieldAnnotation("buyertaxno")
    private String buyerTaxpayerId;
    @BeanFieldAnnotation("buyeraddr")
    private String buyerAddressAndTel;
    @BeanFieldAnnotation("buyerbank")
    private String buyerBankAndAccount;
    @BeanFieldAnnotation("buyerphone")
    private String buyerRecipientPhone;
    @BeanFieldAnnotation("buyeremail")
    private String buyerRecipientMail;
    @BeanFieldAnnotation("salername")
    private String sellerName;
    /**
     * The bean says seller, but the column names use saler (salername, salertaxno, saleraddr,
     * salerbank). ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR covers a tax number not maintained on
     * the platform.
     */
    @BeanFieldAnnotation("salertaxno")
    private String sellerTaxpayerId;
    @BeanFieldAnnotation("saleraddr")
    private String sellerAddressAndTel;
    @BeanFieldAnnotation("salerbank")
    private String sellerBankAndAccount;
    /**
     * The column names cross over: totalAmount goes to invoiceamount, and includeTaxAmount goes to
     * totalamount. The bean's totalAmount is therefore not the column named totalamount.
     */
    @BeanFieldAnnotation("invoiceamount")
    private BigDecimal totalAmount = BigDecimal.ZERO;
    @BeanFieldAnnotation("totaltax")
    private BigDecimal totalTaxAmount = BigDecimal.ZERO;
    @BeanFieldAnnotation("totalamount")
    private BigDecimal includeTaxAmount = BigDecimal.ZERO;
    /**
     * Unlike the amounts around it, this one starts null. It is unannotated and maps to
     * originalincludetaxamount.
     */
    private BigDecimal originalIncludeTaxAmount;
    private BigDecimal deduction = BigDecimal.ZERO;
    /**
     * deduction and billDiscountAmount are unannotated and map to deduction and
     * billdiscountamount.
     */
    private BigDecimal billDiscountAmount = BigDecimal.ZERO;
    /**
     * The rate is kept as text, as in BillDetailVo, and is not parsed here.
     */
    private String taxRate;
    /**
     * Saved as invoiceremark. ApiErrCodeEnum.BILL_PUSH_REMARK_OVER covers a red invoice whose
     * remark is too long.
     */
    @BeanFieldAnnotation("invoiceremark")
    private String remark;
    /**
     * Saved under jqbh. terminalNo below has no annotation and maps to terminalno.
     */
    @BeanFieldAnnotation("jqbh")
    private String deviceNo;
    private String terminalNo;
    private String drawer;
    private String payee;
    private String reviewer;
    /**
     * Saved as creatorname. drawer, payee and reviewer above it map by the lower-case rule.
     */
    @BeanFieldAnnotation("creatorname")
    private String creator;
    /**
     * The accessors keep the mixed casing, as in getBlueinvoiceCode and getBlueinvoiceNo. The
     * targets are blueinvoicecode and blueinvoiceno.
     */
    @BeanFieldAnnotation("blueinvoicecode")
    private String blueinvoiceCode;
    @BeanFieldAnnotation("blueinvoiceno")
    private String blueinvoiceNo;
    private String infoCode;
    private String redReason;
    private String isElePaper;
    private String issueBizType;
    private String applicant;
    /**
     * The three date-like fields stay strings in the bean and go to text-named targets:
     * contractdatetext, exchangedatetext and originalissuetimetext.
     */
    @BeanFieldAnnotation("contractdatetext")
    private String contractDate;
    @BeanFieldAnnotation("exchangedatetext")
    private String exchangeDate;
    @BeanFieldAnnotation("originalissuetimetext")
    private String originalIssueTime;
    private String showBuyerBank;
    private String showSalerBank;
    private String oriBuyerName;
    private String oriBuyerAddr;
    private String oriBuyerBank;
    /**
     * Saved as splitrule. mergeRule below has no annotation and maps to mergerule, so the two are
     * separate values.
     */
    @BeanFieldAnnotation("splitrule")
    private String splitMergeCode;
    private String mergeRule;
    /**
     * Holds a GoodsInfoConstant.PushMatchRulesEnum code: "1" matches lines by invoice-item code or
     * name, and "2" uses the material's default invoice item.
     */
    private String pushMatchRules;
    private String fillValueRule;
    /**
     * textField1 through textField5 have no annotations and map to textfield1 through textfield5.
     */
    private String textField1;
    private String textField2;
    private String textField3;
    private String textField4;
    private String textField5;
    /**
     * Saved as extjsontext, the same target name BillDetailVo uses for its extJson.
     */
    @BeanFieldAnnotation("extjsontext")
    private JSONObject extJson;
    /**
     * A primitive, so it is false by default and never null. Its getter is getCondition rather
     * than isCondition.
     */
    private boolean condition;
    /**
     * buildInfo and estateLeaseInfo are nested value objects saved under buildinfo and
     * estateleaseinfo; both stay null when not sent.
     */
    @BeanFieldAnnotation("buildinfo")
    private BillBuildInfoVo buildInfo;
    @BeanFieldAnnotation("estateleaseinfo")
    private BillEstateLeaseInfoVo estateLeaseInfo;
    /**
     * Null until set. ApiConfig.checkDetailLimit bounds its size, and
     * ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA covers it being empty.
     */
    @BeanFieldAnnotation("sim_original_bill_item")
    private List<BillDetailVo> billDetail;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getSystemSource() {
        return systemSource;
    }

    public void setSystemSource(String systemSource) {
        this.systemSource = systemSource;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public Integer getAutoInvoice() {
        return autoInvoice;
    }

    /**
     * Stored as given. Passing null replaces the 0 default with null.
     */
    public void setAutoInvoice(Integer autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public Integer getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(Integer autoMerge) {
        this.autoMerge = autoMerge;
    }

    public Integer getBillProperty() {
        return billProperty;
    }

    public void setBillProperty(Integer billProperty) {
        this.billProperty = billProperty;
    }

    public Integer getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(Integer includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerAddressAndTel() {
        return sellerAddressAndTel;
    }

    public void setSellerAddressAndTel(String sellerAddressAndTel) {
        this.sellerAddressAndTel = sellerAddressAndTel;
    }

    public String getSellerBankAndAccount() {
        return sellerBankAndAccount;
    }

    public void setSellerBankAndAccount(String sellerBankAndAccount) {
        this.sellerBankAndAccount = sellerBankAndAccount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Setting one total does not recompute totalTaxAmount or includeTaxAmount; a caller must keep
     * the three totals consistent.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getIncludeTaxAmount() {
        return includeTaxAmount;
    }

    /**
     * Stored as given. Passing null replaces the zero default with null.
     */
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) {
        this.includeTaxAmount = includeTaxAmount;
    }

    public BigDecimal getOriginalIncludeTaxAmount() {
        return originalIncludeTaxAmount;
    }

    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) {
        this.originalIncludeTaxAmount = originalIncludeTaxAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getBillDiscountAmount() {
        return billDiscountAmount;
    }

    public void setBillDiscountAmount(BigDecimal billDiscountAmount) {
        this.billDiscountAmount = billDiscountAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getBlueinvoiceCode() {
        return blueinvoiceCode;
    }

    public void setBlueinvoiceCode(String blueinvoiceCode) {
        this.blueinvoiceCode = blueinvoiceCode;
    }

    public String getBlueinvoiceNo() {
        return blueinvoiceNo;
    }

    public void setBlueinvoiceNo(String blueinvoiceNo) {
        this.blueinvoiceNo = blueinvoiceNo;
    }

    public String getInfoCode() {
        return infoCode;
    }

    public void setInfoCode(String infoCode) {
        this.infoCode = infoCode;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getIsElePaper() {
        return isElePaper;
    }

    public void setIsElePaper(String isElePaper) {
        this.isElePaper = isElePaper;
    }

    public String getIssueBizType() {
        return issueBizType;
    }

    public void setIssueBizType(String issueBizType) {
        this.issueBizType = issueBizType;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getContractDate() {
        return contractDate;
    }

    public void setContractDate(String contractDate) {
        this.contractDate = contractDate;
    }

    public String getExchangeDate() {
        return exchangeDate;
    }

    public void setExchangeDate(String exchangeDate) {
        this.exchangeDate = exchangeDate;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public String getShowBuyerBank() {
        return showBuyerBank;
    }

    public void setShowBuyerBank(String showBuyerBank) {
        this.showBuyerBank = showBuyerBank;
    }

    public String getShowSalerBank() {
        return showSalerBank;
    }

    public void setShowSalerBank(String showSalerBank) {
        this.showSalerBank = showSalerBank;
    }

    public String getOriBuyerName() {
        return oriBuyerName;
    }

    public void setOriBuyerName(String oriBuyerName) {
        this.oriBuyerName = oriBuyerName;
    }

    public String getOriBuyerAddr() {
        return oriBuyerAddr;
    }

    public void setOriBuyerAddr(String oriBuyerAddr) {
        this.oriBuyerAddr = oriBuyerAddr;
    }

    public String getOriBuyerBank() {
        return oriBuyerBank;
    }

    public void setOriBuyerBank(String oriBuyerBank) {
        this.oriBuyerBank = oriBuyerBank;
    }

    public String getSplitMergeCode() {
        return splitMergeCode;
    }

    public void setSplitMergeCode(String splitMergeCode) {
        this.splitMergeCode = splitMergeCode;
    }

    public String getMergeRule() {
        return mergeRule;
    }

    public void setMergeRule(String mergeRule) {
        this.mergeRule = mergeRule;
    }

    public String getPushMatchRules() {
        return pushMatchRules;
    }

    /**
     * Stored without validation, so a value other than the two enum codes is kept as sent.
     */
    public void setPushMatchRules(String pushMatchRules) {
        this.pushMatchRules = pushMatchRules;
    }

    public String getFillValueRule() {
        return fillValueRule;
    }

    public void setFillValueRule(String fillValueRule) {
        this.fillValueRule = fillValueRule;
    }

    public String getTextField1() {
        return textField1;
    }

    public void setTextField1(String textField1) {
        this.textField1 = textField1;
    }

    public String getTextField2() {
        return textField2;
    }

    public void setTextField2(String textField2) {
        this.textField2 = textField2;
    }

    public String getTextField3() {
        return textField3;
    }

    public void setTextField3(String textField3) {
        this.textField3 = textField3;
    }

    public String getTextField4() {
        return textField4;
    }

    public void setTextField4(String textField4) {
        this.textField4 = textField4;
    }

    public String getTextField5() {
        return textField5;
    }

    public void setTextField5(String textField5) {
        this.textField5 = textField5;
    }

    public JSONObject getExtJson() {
        return extJson;
    }

    public void setExtJson(JSONObject extJson) {
        this.extJson = extJson;
    }

    public boolean getCondition() {
        return condition;
    }

    public void setCondition(boolean condition) {
        this.condition = condition;
    }

    public BillBuildInfoVo getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(BillBuildInfoVo buildInfo) {
        this.buildInfo = buildInfo;
    }

    public BillEstateLeaseInfoVo getEstateLeaseInfo() {
        return estateLeaseInfo;
    }

    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) {
        this.estateLeaseInfo = estateLeaseInfo;
    }

    /**
     * Returns the stored list itself, so adding or removing lines through it changes this bill.
     */
    public List<BillDetailVo> getBillDetail() {
        return billDetail;
    }

    /**
     * Stores the given list itself without copying it. Passing null leaves the bill with no detail
     * entry data.
     */
    public void setBillDetail(List<BillDetailVo> billDetail) {
        this.billDetail = billDetail;
    }
}
