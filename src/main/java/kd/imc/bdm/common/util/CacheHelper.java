package kd.imc.bdm.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-process string cache with optional expiry. */
public final class CacheHelper {
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private CacheHelper() {
    }

    /** Stores value for timeoutSeconds; 0 or less keeps it until removed. */
    public static void put(String key, String value, int timeoutSeconds) {
        long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        CACHE.put(key, new Object[]{value, expire});
    }

    /** The value, or null when absent or expired. */
    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
