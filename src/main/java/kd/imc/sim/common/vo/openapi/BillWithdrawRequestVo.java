// Request of the bill withdraw API: the seller and the bill numbers to withdraw.
package kd.imc.sim.common.vo.openapi;

import java.util.List;

/**
 * Mutable bean with no checks: every field starts null and each setter accepts null.
 */
public class BillWithdrawRequestVo {
    private String orgCode;
    private String sellerTaxpayerId;
    private List<String> serialNos;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    /**
     * Returns the stored list itself, since setSerialNos keeps the caller's list rather than a
     * copy, so a change on either side shows in the request.
     */
    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }
}
