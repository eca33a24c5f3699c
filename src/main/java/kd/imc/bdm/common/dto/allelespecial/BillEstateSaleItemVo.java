/*
 * Mutable pair of Strings, areaunit and estateId, for an estate sale line; both stay null until
 * set and are never checked.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillEstateSaleItemVo {
    private String areaunit;
    private String estateId;

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }
}
