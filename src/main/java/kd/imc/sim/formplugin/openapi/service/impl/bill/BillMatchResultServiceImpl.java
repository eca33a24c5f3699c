/*
 * Returns the stored matching results for one batch, as a JSON array with one element per record.
 * It reads the batch number from the request JSON and loads every sim_billmatch_data record with
 * that batch number. Each record's responsedata_tag text is parsed back into a
 * BillMatchResultResponseVo. BillMatchServiceImpl writes those records, so the batch number it
 * returns is the key used here.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultVo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

public class BillMatchResultServiceImpl implements OpenApiService {
    @Override
    public ApiResult processer(RequestVo requestVo) {
        BillMatchResultVo billMatchResultVo = JSON.parseObject(requestVo.getData(), BillMatchResultVo.class);
        // 批次号
        String batchNo = billMatchResultVo.getBatchNo();

        // Loads all properties of the entity, filtered only on batchno, so every bill saved under
        // one batch number comes back in a single call.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_billmatch_data", PropertieUtil.getAllPropertiesSplitByComma("sim_billmatch_data"),
                new QFilter("batchno", "=", batchNo).toArray());
        // An unknown or empty batch number finds no rows and is answered with the
        // BILL_MATCH_CHECK_ERROR code and message rather than an empty list.
        if (dynamicObjects.length == 0) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getCode(), ApiErrCodeEnum.BILL_MATCH_CHECK_ERROR.getMsg());
        }

        List<BillMatchResultResponseVo> billMatchResultResponseVos = Lists.newArrayListWithCapacity(0);

        for (DynamicObject dynamicObject : dynamicObjects) {
            // responsedata_tag holds the serialized response written at submission, with the bill
            // number and a match status that starts as "0". The list follows the order of the
            // loaded rows.
            BillMatchResultResponseVo billMatchResultResponseVo = JSON.parseObject(dynamicObject.getString("responsedata_tag"), BillMatchResultResponseVo.class);
            billMatchResultResponseVos.add(billMatchResultResponseVo);
        }
        return ApiResult.success(SerializationUtils.toJsonString(billMatchResultResponseVos));
    }
}
