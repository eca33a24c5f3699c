package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Buyer-title settings of an organisation (bdm_inv_title_setting, one row per org). */
public final class InvTitleSettingHelper {
    private InvTitleSettingHelper() {
    }

    /** Switches of the setting; the code is the boolean field on bdm_inv_title_setting. */
    public enum InvTitleMappingEnum {
        // 接口推送开票申请单时按购方抬头映射
        TIT_MAPP_BILL_PUSH("billpushmapping");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** The organisation's setting, or null. */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_inv_title_setting",
                InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode(), new QFilter("org", "=", orgId).toArray());
    }
}
