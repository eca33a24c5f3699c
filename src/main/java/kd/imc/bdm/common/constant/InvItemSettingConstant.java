package kd.imc.bdm.common.constant;

/** Invoice-item mapping settings (bdm_inv_item_config): one switch per business type. */
public class InvItemSettingConstant {

    public enum BusTypeEnum {
        // 开票申请单新增（含接口推送）
        ORGINAL_BILL_NEW("1");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
