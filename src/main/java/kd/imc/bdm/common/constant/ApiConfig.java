/*
 * Reads both batch limits from configuration on every call, falling back to fixed defaults, and
 * tests a size against them.
 */
package kd.imc.bdm.common.constant;

import kd.imc.bdm.common.util.ImcConfigUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Open-API batch limits: bills per push and lines per bill, configurable under config type "sim_api".
 */
public class ApiConfig {
    private static final int DISPOSE_LIMIT = 50;
    private static final int DETAIL_LIMIT = 2000;

    public static int getDisposeLimit() {
        // NumberUtils.toInt returns the default when the value is missing or not an integer, so
        // "abc" gives 50.
        return NumberUtils.toInt(ImcConfigUtil.getValue("sim_api", "dispose_limit"), DISPOSE_LIMIT);
    }

    public static int getDetailLimit() {
        return NumberUtils.toInt(ImcConfigUtil.getValue("sim_api", "detail_limit"), DETAIL_LIMIT);
    }

    public static boolean checkDisposeLimit(int size) {
        // The test is inclusive: with the default limit, 50 bills pass and 51 fail.
        return size <= getDisposeLimit();
    }

    public static boolean checkDetailLimit(int size) {
        return size <= getDetailLimit();
    }
}
