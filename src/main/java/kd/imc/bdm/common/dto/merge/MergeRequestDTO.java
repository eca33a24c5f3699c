package kd.imc.bdm.common.dto.merge;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What to merge: mergeBill joins bills with the same invoice header, mergeBillDetail joins their
 * lines by each bill's merge rule; a non-blank jqbh is set on every merged bill.
 */
public class MergeRequestDTO {
    private DynamicObject[] bills;
    private boolean mergeBill;
    private boolean mergeBillDetail;
    private String jqbh;

    public DynamicObject[] getBills() {
        return bills;
    }

    public boolean isMergeBill() {
        return mergeBill;
    }

    public boolean isMergeBillDetail() {
        return mergeBillDetail;
    }

    public String getJqbh() {
        return jqbh;
    }

    public static class Builder {
        private final MergeRequestDTO request = new MergeRequestDTO();

        public Builder bills(DynamicObject[] bills) {
            request.bills = bills;
            return this;
        }

        public Builder mergeBill(boolean mergeBill) {
            request.mergeBill = mergeBill;
            return this;
        }

        public Builder mergeBillDetail(boolean mergeBillDetail) {
            request.mergeBillDetail = mergeBillDetail;
            return this;
        }

        public Builder setJqbh(String jqbh) {
            request.jqbh = jqbh;
            return this;
        }

        public MergeRequestDTO build() {
            return request;
        }
    }
}
