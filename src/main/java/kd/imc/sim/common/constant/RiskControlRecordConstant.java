package kd.imc.sim.common.constant;

/** Codes of the risk-control records ("sim_risk_control_record"). */
public class RiskControlRecordConstant {

    /** The action a risk rule guards; the code is stored on rules and records. */
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("1", "开票");

        private final String code;
        private final String name;

        ExecuteActionEnum(String code, String name) {
            this.code = code;
            this.name = name;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }
    }
}
