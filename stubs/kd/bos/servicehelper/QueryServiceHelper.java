// Stand-in for the host platform: read-only queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * selectFields is ignored, so each row is a full stored entity; the platform's query returns
     * flat rows holding only the selected fields.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity));
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entity, selectFields, filters)));
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entity, selectFields, filters);
    }
}
