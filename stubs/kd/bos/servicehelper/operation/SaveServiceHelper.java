// Stand-in for the host platform: saves data entities into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            MemoryStore.save(obj);
        }
        return objects;
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static Object[] save(DynamicObject object) {
        return save(new DynamicObject[]{object});
    }

    public static void update(DynamicObject object) {
        save(object);
    }
}
