/*
 * Plain holder of one open-API call with four text fields and no checks; each starts null, and the
 * JSON payload in data is kept as raw text and not parsed here.
 */
package kd.imc.sim.common.vo.openapi;

/** An open-API call: interface code, calling system, version and the JSON payload. */
public class RequestVo {
    private String interfaceCode;
    private String businessSystemCode;
    private String version;
    /**
     * Raw text as received; no length or format is enforced.
     */
    private String data;

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
