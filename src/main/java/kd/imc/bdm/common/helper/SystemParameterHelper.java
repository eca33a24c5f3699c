/*
 * Both public readers go through one private query that fixes the app to "bdm" or "sim", so the
 * same organisation and key can hold a different value per app.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads bdm_sys_parameter {org, app, key, value}; a missing row is false. */
public final class SystemParameterHelper {
    private SystemParameterHelper() {
    }

    public static boolean getBdmParameterBoolean(Long orgId, String key) {
        return getParameterBoolean("bdm", orgId, key);
    }

    public static boolean getSimParameterBoolean(Long orgId, String key) {
        return getParameterBoolean("sim", orgId, key);
    }

    private static boolean getParameterBoolean(String app, Long orgId, String key) {
        // A null organisation returns false without querying.
        if (orgId == null) {
            return false;
        }
        DynamicObject param = BusinessDataServiceHelper.loadSingle("bdm_sys_parameter", "value",
                new QFilter("org", "=", orgId).and("app", "=", app).and("key", "=", key).toArray());
        if (param == null) {
            return false;
        }
        String value = param.getString("value");
        // Only "1" or "true" in any letter case counts as on; for example "TRUE" is true, while
        // "yes", "0" or a null value is false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
