// Request of the match-result query: the batch number returned by the match request.
package kd.imc.bdm.common.dto.BillMatch;

public class BillMatchResultVo {
    private String batchNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
