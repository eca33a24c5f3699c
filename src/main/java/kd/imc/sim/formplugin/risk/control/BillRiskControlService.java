package kd.imc.sim.formplugin.risk.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.common.constant.RiskControlRecordConstant.ExecuteActionEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Checks bills against the enabled rules of "sim_risk_control_rule" for an action. A rule of no
 * organisation applies to all; it is hit by a price-tax total above its maxamount (when set) or
 * by its buyer tax number. Each hit is recorded in "sim_risk_control_record".
 */
public class BillRiskControlService {
    public static final String DATA_BIZ_NO_MAP = "DATA_BIZ_NO_MAP";
    public static final String DATA_BIZ_KEY_ARR = "DATA_BIZ_KEY_ARR";

    /**
     * Returns DATA_BIZ_NO_MAP (bill number to hit message) and DATA_BIZ_KEY_ARR, the primary keys
     * of hit bills as the bills carry them, so callers can remove them from their key sets.
     */
    public static JSONObject riskControl(List<DynamicObject> bills, String entity, ExecuteActionEnum action) {
        JSONObject hitMap = new JSONObject();
        Set<Object> hitKeys = new HashSet<>();
        DynamicObject[] rules = BusinessDataServiceHelper.load("sim_risk_control_rule", "orgid,maxamount,buyertaxno,name",
            new QFilter("enable", "=", Boolean.TRUE).and("action", "=", action.getCode()).toArray());
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Object orgId = bill.get("orgid") instanceof DynamicObject ? bill.getDynamicObject("orgid").getPkValue() : null;
            for (DynamicObject rule : rules) {
                DynamicObject ruleOrg = rule.getDynamicObject("orgid");
                if (ruleOrg != null && !ruleOrg.getPkValue().equals(orgId)) {
                    continue;
                }
                String message = hitMessage(rule, bill);
                if (message == null) {
                    continue;
                }
                hitMap.put(bill.getString("billno"), message);
                hitKeys.add(bill.getPkValue());
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("sim_risk_control_record");
                record.set("billid", bill.getPkValue());
                record.set("billno", bill.getString("billno"));
                record.set("entity", entity);
                record.set("action", action.getCode());
                record.set("rule", rule);
                record.set("message", message);
                record.set("createtime", new Date());
                records.add(record);
                break;
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        JSONObject result = new JSONObject();
        result.put(DATA_BIZ_NO_MAP, hitMap);
        result.put(DATA_BIZ_KEY_ARR, hitKeys);
        return result;
    }

    private static String hitMessage(DynamicObject rule, DynamicObject bill) {
        BigDecimal max = rule.getBigDecimal("maxamount");
        BigDecimal total = bill.getBigDecimal("totalamount");
        if (max != null && max.signum() > 0 && total != null && total.abs().compareTo(max) > 0) {
            return String.format(ResManager.loadKDString("价税合计%1$s超过风险管控规则[%2$s]的上限%3$s", "BillRiskControlService_0", "imc-sim-formplugin"),
                total.toPlainString(), rule.getString("name"), max.toPlainString());
        }
        String buyerTaxNo = rule.getString("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.equalsIgnoreCase(bill.getString("buyertaxno"))) {
            return String.format(ResManager.loadKDString("购方税号%1$s命中风险管控规则[%2$s]", "BillRiskControlService_1", "imc-sim-formplugin"),
                buyerTaxNo, rule.getString("name"));
        }
        return null;
    }

    /** Null when no bill was hit; otherwise a success naming the bills held back from issuing. */
    public static ApiResult getApiResult(JSONObject dataBizJson) {
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        return ResponseVo.success(String.format(ResManager.loadKDString("开票申请单推送成功，单据%s命中风险管控，未自动开票", "BillRiskControlService_2", "imc-sim-formplugin"),
            String.join(",", dataBizJson.keySet())), dataBizJson.toJSONString());
    }
}
