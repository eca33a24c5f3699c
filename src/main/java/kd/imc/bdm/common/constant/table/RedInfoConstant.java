package kd.imc.bdm.common.constant.table;

/**
 * Red information sheet constants.
 */
public class RedInfoConstant {
    /** Who applied for the red information sheet. */
    public enum ApplicantEnum {
        SALER("0"), BUYER("1");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
