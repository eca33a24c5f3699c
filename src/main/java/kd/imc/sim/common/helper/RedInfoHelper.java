package kd.imc.sim.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;

import org.apache.commons.lang3.StringUtils;

/**
 * Red information sheets and red confirm bills named by pushed negative bills.
 */
public class RedInfoHelper {
    private static final String RED_CONFIRM = "红字确认单";

    /**
     * The red document the bill's info code names (a red confirm bill by number, or a red information
     * sheet by info code) in the organisation; null when the bill names none. A code named twice in one
     * request, or one that does not exist, is a KDBizException naming the document.
     */
    public static DynamicObject checkInfoCode(BillVo bill, Long orgId, Map<String, String> usedCodes, String billName) {
        String infoCode = bill.getInfoCode();
        if (StringUtils.isBlank(infoCode)) {
            return null;
        }
        String first = usedCodes.putIfAbsent(infoCode, bill.getBillNo());
        if (first != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]与[%2$s]的%3$s编号[%4$s]重复", "RedInfoHelper_0", "imc-sim-common"), bill.getBillNo(), first, billName, infoCode));
        }
        DynamicObject red = RED_CONFIRM.equals(billName)
                ? BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "", new QFilter("number", "=", infoCode).and("org", "=", orgId).toArray())
                : BusinessDataServiceHelper.loadSingle("sim_red_info", "", new QFilter("infocode", "=", infoCode).and("org", "=", orgId).toArray());
        if (red == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号[%1$s]的%2$s[%3$s]不存在", "RedInfoHelper_1", "imc-sim-common"), bill.getBillNo(), billName, infoCode));
        }
        return red;
    }
}
