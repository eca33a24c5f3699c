package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Maps third-party organization numbers through bdm_third_org_mapping {thirdnumber, org}. */
public final class ThirdOrgHelper {
    private ThirdOrgHelper() {
    }

    /** The mapped organization's number, or the input when there is no mapping. */
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle("bdm_third_org_mapping", "org",
                new QFilter("thirdnumber", "=", thirdOrgNumber).toArray());
        DynamicObject org = mapping == null ? null : mapping.getDynamicObject("org");
        return org == null ? thirdOrgNumber : org.getString("number");
    }
}
