package kd.imc.bdm.common.message.constant;

/** Result codes of internal messages and checks. */
public enum ErrorType {
    SUCCESS("0000"),
    FAIL("9999");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
