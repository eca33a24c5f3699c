package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/** Conversion (BOTP) fields of invoice application bills. */
public final class BotpHelper {
    private BotpHelper() {
    }

    /**
     * Marks new bills for pushing to receivables when their organisation's sim parameter
     * "bill_push_ar" is on: pushar true and pusharstatus "0" (not pushed yet).
     */
    public static void dealPushArFields(DynamicObject[] bills) {
        Map<Long, Boolean> pushAr = new HashMap<>();
        for (DynamicObject bill : bills) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            boolean on = pushAr.computeIfAbsent(orgId, id -> SystemParameterHelper.getSimParameterBoolean(id, "bill_push_ar"));
            bill.set("pushar", on);
            bill.set("pusharstatus", on ? "0" : "");
        }
    }
}
