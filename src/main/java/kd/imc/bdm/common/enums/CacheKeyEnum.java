/*
 * Each constant bundles the two parts of a configuration lookup with a fallback, fixed once by the
 * constructor and exposed only through getters, so adding a key means adding one constant.
 */
package kd.imc.bdm.common.enums;

/** Keys of bdm_imc_config (type, key) with the value used when no row exists. */
public enum CacheKeyEnum {
    /**
     * An empty fallback means an unset switch or class name reads as blank text, not as "0".
     */
    APPROVAL_WORK_FLOW_SWITCH("sim_approval", "workflow_switch", ""),
    APPROVAL_WORK_FLOW_CLASS("sim_approval", "workflow_class", ""),
    /**
     * These two sim_bill entries fall back to "0" rather than blank.
     */
    SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH("sim_bill", "auto_merge_1_allow_push", "0"),
    SIM_BILL_RANDOM_EQUIPMENT("sim_bill", "random_equipment", "0"),
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_bill", "replace_special_characters", "");

    private final String configType;
    private final String configKey;
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
