/*
 * Mutable holder of a bill's estate lease details: lease start and end dates, an estate id,
 * detailed and simple addresses, a cross-city sign and areaunit, all kept as Strings behind plain
 * getters and setters.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillEstateLeaseInfoVo {
    /**
     * The dates are Strings, not Date values, so no format and no start-before-end order is
     * checked here; parsing falls to whoever reads them.
     */
    private String startLeaseDate;
    private String endLeaseDate;
    private String estateId;
    private String detailAddress;
    private String crossCitySign;
    /**
     * areaunit is also held by BillEstateSaleItemVo; both store it exactly as given.
     */
    private String areaunit;
    private String simpleAddress;

    public String getStartLeaseDate() {
        return startLeaseDate;
    }

    public void setStartLeaseDate(String startLeaseDate) {
        this.startLeaseDate = startLeaseDate;
    }

    public String getEndLeaseDate() {
        return endLeaseDate;
    }

    public void setEndLeaseDate(String endLeaseDate) {
        this.endLeaseDate = endLeaseDate;
    }

    public String getEstateId() {
        return estateId;
    }

    public void setEstateId(String estateId) {
        this.estateId = estateId;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    public void setDetailAddress(String detailAddress) {
        this.detailAddress = detailAddress;
    }

    public String getCrossCitySign() {
        return crossCitySign;
    }

    public void setCrossCitySign(String crossCitySign) {
        this.crossCitySign = crossCitySign;
    }

    public String getAreaunit() {
        return areaunit;
    }

    public void setAreaunit(String areaunit) {
        this.areaunit = areaunit;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }
}
