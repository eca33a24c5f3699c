/*
 * Mutable holder of a bill's building details: a land tax number, a detailed and a simple address,
 * a cross-city sign and a building name, each kept as a String and read and written only through
 * its own getter and setter.
 */
package kd.imc.bdm.common.dto.allelespecial;

public class BillBuildInfoVo {
    private String landTaxNo;
    private String detailAddress;
    /**
     * Stored as plain text like every other field; nothing here checks its value, so any meaning
     * of its codes is left to callers.
     */
    private String crossCitySign;
    private String buildingName;
    private String simpleAddress;

    public String getLandTaxNo() {
        return landTaxNo;
    }

    public void setLandTaxNo(String landTaxNo) {
        this.landTaxNo = landTaxNo;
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

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public String getSimpleAddress() {
        return simpleAddress;
    }

    public void setSimpleAddress(String simpleAddress) {
        this.simpleAddress = simpleAddress;
    }
}
