package kd.imc.bdm.common.message.exception;

import kd.bos.exception.KDBizException;

/** A business failure carrying an error code (blank when none) and a message. */
public class MsgException extends KDBizException {
    private final String errorCode;
    private final String errorMsg;

    public MsgException(String errorMsg) {
        this("", errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
