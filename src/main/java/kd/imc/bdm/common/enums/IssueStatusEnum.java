package kd.imc.bdm.common.enums;

/** issuestatus of pending invoices and red confirm bills: "0" issued, "1" failed, "2" not issued, "3" issuing. */
public enum IssueStatusEnum {
    success("0"),
    failed("1"),
    none("2"),
    issuing("3");

    private final String code;

    IssueStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
