/*
 * Turns an entity's metadata into the comma-joined field list that load and loadSingle take as
 * their select list. Header names come straight from the entity type's properties. When entries
 * are wanted, an empty instance of the type is built, so that each entry property can be
 * recognised because its value is a collection, and that entry's own fields are added as
 * "entry.field".
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** Builds select-property lists from entity metadata. */
public final class PropertieUtil {
    private PropertieUtil() {
    }

    /** Header properties of the entity, comma-joined. */
    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }

    /** Header properties, plus "entry.field" for every entry field when withEntry is true. */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntry) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        // The blank instance is only needed to tell entry collections apart from plain properties,
        // so none is built when entries are not wanted.
        DynamicObject sample = withEntry ? new DynamicObject(type) : null;
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            names.add(name);
            // With no sample the value is null, instanceof fails, and no entry fields are added.
            Object value = sample == null ? null : sample.get(name);
            // The entry's own name is kept as well, so an entry "items" with field "qty" yields
            // both "items" and "items.qty".
            if (value instanceof DynamicObjectCollection) {
                for (IDataEntityProperty entryProp : ((DynamicObjectCollection) value).getDynamicObjectType().getProperties()) {
                    names.add(name + '.' + entryProp.getName());
                }
            }
        }
        return String.join(",", names);
    }
}
