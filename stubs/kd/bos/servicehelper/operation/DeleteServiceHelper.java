// Stand-in for the host platform: deletes data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : MemoryStore.query(entity, filters)) {
            count += MemoryStore.delete(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
