// Stand-in for the host platform: loads and creates data entities from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    /**
     * selectProperties is ignored, so every field of each matching row comes back; the platform
     * loads only the named properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = MemoryStore.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = (x, y) -> QFilter.compare(x.get(words[0]), y.get(words[0]));
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            rows.sort(order);
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.find(type.getName(), pk);
            if (row != null) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return MemoryStore.find(entity, pk);
    }
}
