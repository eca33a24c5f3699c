package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Reads bdm_inv_item_config {org, bustype, enable}: whether invoice-item mapping is on per business type. */
public final class InvItemConfigHelper {
    private InvItemConfigHelper() {
    }

    /** bustype -> enable (Boolean) for the organisation; null when nothing is configured. */
    public static Map<String, Object> getInvItemConfig(Long orgId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bdm_inv_item_config", "bustype,enable",
                new QFilter("org", "=", orgId).toArray());
        if (rows.length == 0) {
            return null;
        }
        Map<String, Object> config = new HashMap<>(rows.length);
        for (DynamicObject row : rows) {
            config.put(row.getString("bustype"), row.getBoolean("enable"));
        }
        return config;
    }
}
