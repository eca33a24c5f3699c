package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Per-thread cache of material -> invoice item (bdm_goods_info) mappings, filled for one push
 * and emptied by clear() when the push is done.
 */
public final class MaterialInfoUtil {
    private static final ThreadLocal<Map<String, DynamicObject>> CACHE = ThreadLocal.withInitial(HashMap::new);

    private MaterialInfoUtil() {
    }

    public static void put(String key, DynamicObject goods) {
        CACHE.get().putIfAbsent(key, goods);
    }

    public static DynamicObject get(String key) {
        return key == null ? null : CACHE.get().get(key);
    }

    public static void clear() {
        CACHE.remove();
    }
}
