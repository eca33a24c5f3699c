// Withdraw check result of one bill number (mark 1 can be withdrawn, 0 cannot) and what to delete with it.
package kd.imc.sim.common.vo.openapi;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mutable bean whose fields all start null, the lists and sets included, so readers must
 * null-check before iterating.
 */
public class ExceptionBillNo {
    private String billNo;
    private Long billId;
    private String billSourceType;
    /**
     * Held as an Integer, so an unset mark is null and matches neither 1 nor 0; unboxing it before
     * a null check throws NullPointerException.
     */
    private Integer mark;
    private String message;
    private String errorCode;
    private List<String> failMessageList;
    private List<Long> failInvoiceIds;
    private Set<DynamicObject> redConfirms;
    private Set<DynamicObject> redInfos;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillSourceType() {
        return billSourceType;
    }

    public void setBillSourceType(String billSourceType) {
        this.billSourceType = billSourceType;
    }

    public Integer getMark() {
        return mark;
    }

    public void setMark(Integer mark) {
        this.mark = mark;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * The list is returned as stored, not copied, so adding to it changes this result.
     */
    public List<String> getFailMessageList() {
        return failMessageList;
    }

    public void setFailMessageList(List<String> failMessageList) {
        this.failMessageList = failMessageList;
    }

    /**
     * Returned as stored, like the message list; an unset value is null rather than empty.
     */
    public List<Long> getFailInvoiceIds() {
        return failInvoiceIds;
    }

    public void setFailInvoiceIds(List<Long> failInvoiceIds) {
        this.failInvoiceIds = failInvoiceIds;
    }

    // The records to delete or update stay out of the API response.
    @JSONField(serialize = false)
    public Set<DynamicObject> getRedConfirms() {
        return redConfirms;
    }

    public void setRedConfirms(Set<DynamicObject> redConfirms) {
        this.redConfirms = redConfirms;
    }

    @JSONField(serialize = false)
    public Set<DynamicObject> getRedInfos() {
        return redInfos;
    }

    public void setRedInfos(Set<DynamicObject> redInfos) {
        this.redInfos = redInfos;
    }
}
