package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

/**
 * Repeat pushes: a bill number already pushed for the organisation is updated in place, never
 * inserted a second time.
 */
public class BillValidResultController {
    /** Old primary keys of repeated bills whose content changed, by organisation and bill number. */
    private static final ThreadLocal<Map<String, Object>> OLD_PK = ThreadLocal.withInitial(HashMap::new);

    /**
     * Success without data for a new bill. For a bill pushed before: a failure once it has gone on to
     * invoicing; the stored bill as data when the amounts and lines are unchanged; otherwise success
     * without data, and setOldPk later gives the new bill the stored bill's key.
     */
    public static ApiResult handleValidResult(BillVo bill) {
        DynamicObject old = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", bill.getBillNo()).and("orgid", "=", bill.getOrgId()).toArray());
        if (old == null) {
            return ApiResult.success(null);
        }
        boolean invoiced = BusinessDataServiceHelper.loadSingle("sim_bill_inv_relation", "id",
                new QFilter("sbillid", "=", old.getPkValue()).toArray()) != null;
        String saved = BillHelper.getBillStatusByTableName("sim_original_bill", "2");
        if (invoiced || !saved.equals(old.getString("billstatus"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]已开票或正在处理，不能重复推送", "BillValidResultController_0", "imc-sim-formplugin"), bill.getBillNo()));
        }
        if (old.getBigDecimal("totalamount").compareTo(bill.getIncludeTaxAmount()) == 0
                && old.getBigDecimal("invoiceamount").compareTo(bill.getTotalAmount()) == 0
                && old.getDynamicObjectCollection("sim_original_bill_item").size() == bill.getBillDetail().size()) {
            return ApiResult.success(old);
        }
        OLD_PK.get().put(bill.getOrgId() + bill.getBillNo(), old.getPkValue());
        return ApiResult.success(null);
    }

    /** Gives a changed repeat bill the key of the bill it replaces. */
    public static void setOldPk(DynamicObject bill) {
        Object oldPk = OLD_PK.get().remove(bill.get("orgid_id") + bill.getString("billno"));
        if (oldPk != null) {
            bill.set("id", oldPk);
        }
    }
}
