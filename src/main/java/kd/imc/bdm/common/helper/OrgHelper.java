/*
 * Finds an organisation's id from its number with a single-row query.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class OrgHelper {
    private OrgHelper() {
    }

    /** Id of the bdm_org with this number, or null. */
    public static Long getOrgIdByOrgCode(String orgCode) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id",
                new QFilter("number", "=", orgCode).toArray());
        // The cast expects the primary key to be a Long; a missing organisation gives null rather
        // than an exception.
        return org == null ? null : (Long) org.getPkValue();
    }
}
