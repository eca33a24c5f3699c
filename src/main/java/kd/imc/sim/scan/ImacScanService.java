package kd.imc.sim.scan;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.stub.scanlink.ScanLinkService;

/** Client of the scan-link service: asks a WeChat link with which a buyer fills in and issues the bills. */
public class ImacScanService {

    /** SUCCESS with the service's JSON answer (url_link) as response data, else FAIL with its message. */
    public static MsgResponse getWeChatScanUrl(DynamicObject[] bills, RequestVo requestVo) {
        List<Long> ids = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        JSONObject answer = ScanLinkService.urlLink(requestVo.getBusinessSystemCode(), ids);
        if (answer.getIntValue("errcode") == 0) {
            return new MsgResponse(ErrorType.SUCCESS.getCode(), answer.getString("errmsg"), answer.toJSONString());
        }
        return new MsgResponse(ErrorType.FAIL.getCode(), answer.getString("errmsg"), null);
    }
}
