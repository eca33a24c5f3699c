/*
 * Implementations turn a RequestVo into an ApiResult through processer.
 */
package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

/** One open-API interface. */
public interface OpenApiService {
    ApiResult processer(RequestVo requestVo);
}
