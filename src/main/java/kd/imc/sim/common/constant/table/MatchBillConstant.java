package kd.imc.sim.common.constant.table;

/**
 * Negative-bill matching constants.
 */
public class MatchBillConstant {
    /** Matching state of a negative bill. */
    public enum MatchStatusEnum {
        UN_PROCESS("0"), PROCESSING("1"), SUCCESS("2"), FAIL("3");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
