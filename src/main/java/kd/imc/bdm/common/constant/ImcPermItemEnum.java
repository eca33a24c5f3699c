package kd.imc.bdm.common.constant;

/**
 * Permission items checked on invoice documents.
 */
public enum ImcPermItemEnum {
    ITEM_NEW("new");

    private final String code;

    ImcPermItemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
