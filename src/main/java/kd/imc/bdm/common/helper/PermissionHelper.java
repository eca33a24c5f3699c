package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * Function permissions of the current user, kept in perm_user_perm.
 */
public class PermissionHelper {
    /** Throws KDBizException unless the current user holds the item on the entity in the organisation. */
    public static void checkPermission(String app, String entity, Long orgId, ImcPermItemEnum item) {
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId())
                .and("org", "=", orgId).and("entity", "=", entity).and("permitem", "=", item.getCode());
        if (BusinessDataServiceHelper.loadSingle("perm_user_perm", "id", filter.toArray()) == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户没有组织[%1$s]的[%2$s]新增权限", "PermissionHelper_0", "imc-bdm-common"), orgId, entity));
        }
    }
}
