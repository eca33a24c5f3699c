package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Drawer strategies (bdm_drawer_strategy) of an organisation. */
public final class DrawerStrategyHelper {
    private DrawerStrategyHelper() {
    }

    /** Enabled strategies of the organisation, by priority. */
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy",
                "drawerstrategy,systemsource,drawer,payee,reviewer,priority",
                new QFilter("org", "=", orgId).and("enable", "=", "1").toArray(), "priority asc");
    }
}
