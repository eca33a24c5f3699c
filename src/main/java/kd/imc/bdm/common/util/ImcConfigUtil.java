package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/** Reads bdm_imc_config {type, key, value}. */
public final class ImcConfigUtil {
    private ImcConfigUtil() {
    }

    /** The configured value, or null when there is no row. */
    public static String getValue(String type, String key) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("bdm_imc_config", "value",
                new QFilter("type", "=", type).and("key", "=", key).toArray());
        return config == null ? null : config.getString("value");
    }

    /** The configured value, or the key's default when there is no row. */
    public static String getValue(CacheKeyEnum cacheKey) {
        String value = getValue(cacheKey.getConfigType(), cacheKey.getConfigKey());
        return value == null ? cacheKey.getDefaultValue() : value;
    }
}
