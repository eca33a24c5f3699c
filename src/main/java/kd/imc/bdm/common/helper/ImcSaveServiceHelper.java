/*
 * Funnels single objects, lists and arrays into one array form before calling SaveServiceHelper,
 * so the empty check lives in one place for each operation.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Save/update through SaveServiceHelper; empty input does nothing. Save assigns ids on the given objects. */
public final class ImcSaveServiceHelper {
    private ImcSaveServiceHelper() {
    }

    public static Object[] save(DynamicObject obj) {
        // Wraps the object in a one-element array and reuses the array overload.
        return save(new DynamicObject[]{obj});
    }

    public static Object[] save(List<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public static Object[] save(DynamicObject[] objs) {
        // An empty array yields a new zero-length result and skips the service call.
        return objs.length == 0 ? new Object[0] : SaveServiceHelper.save(objs);
    }

    public static void update(List<DynamicObject> objs) {
        update(objs.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject[] objs) {
        // Same empty guard for updates, which return nothing.
        if (objs.length > 0) {
            SaveServiceHelper.update(objs);
        }
    }
}
