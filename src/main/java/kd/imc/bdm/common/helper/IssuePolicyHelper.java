package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Issue policy: which business control applies to a bill.
 */
public class IssuePolicyHelper {
    /** Records the pushed issue business type on the bill; blank keeps the default control "0". */
    public static void setBizControl(String issueBizType, DynamicObject bill) {
        bill.set("bizcontrol", StringUtils.isBlank(issueBizType) ? "0" : issueBizType);
    }
}
