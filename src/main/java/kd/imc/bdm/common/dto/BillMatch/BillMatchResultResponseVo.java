// Match result of one bill; matchStatus "0" means not matched yet.
package kd.imc.bdm.common.dto.BillMatch;

public class BillMatchResultResponseVo {
    private String billNo;
    private String matchStatus;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }
}
