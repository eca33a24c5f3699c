package kd.imc.bdm.common.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Request of the "BILL.PREVIEW" interface: bill numbers of one organisation, whether the link
 * needs a password ("Y"/"N") and how many days (1-90) the preview is kept; data holds the bills
 * reloaded from those numbers.
 */
public class BillPreviewVo {
    private List<String> billNo = new ArrayList<>();
    private String orgCode;
    private String needPassword;
    private String saveDate;
    private List<BillVo> data;

    public List<String> getBillNo() {
        return billNo;
    }

    public void setBillNo(List<String> billNo) {
        this.billNo = billNo == null ? new ArrayList<>() : billNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getNeedPassword() {
        return needPassword;
    }

    public void setNeedPassword(String needPassword) {
        this.needPassword = needPassword;
    }

    public String getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(String saveDate) {
        this.saveDate = saveDate;
    }

    public List<BillVo> getData() {
        return data;
    }

    public void setData(List<BillVo> data) {
        this.data = data;
    }
}
