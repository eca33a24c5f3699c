/*
 * Static factories over ApiResult for open-API replies; the class cannot be instantiated.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/** Builds open-API results. */
public final class ResponseVo {
    private ResponseVo() {
    }

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    public static ApiResult success(String message, Object data) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(message);
        return result;
    }

    public static ApiResult fail(String errorCode, String message) {
        // ApiResult.fail takes the message first, so the arguments are swapped from this method's
        // order.
        return ApiResult.fail(message, errorCode);
    }
}
