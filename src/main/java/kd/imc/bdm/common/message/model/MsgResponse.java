package kd.imc.bdm.common.message.model;

/** Answer of an outside service: an ErrorType code, a message and the response data as JSON text. */
public class MsgResponse {
    private String errorCode;
    private String errorMsg;
    private String respData;

    public MsgResponse(String errorCode, String errorMsg, String respData) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.respData = respData;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getRespData() {
        return respData;
    }
}
