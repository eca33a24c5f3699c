// Stand-in for the host platform: an entity (or entry) type built from metadata/<entity>.json.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

/**
 * field looks names up case-insensitively, returning null for unknown ones.
 */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public FieldProp field(String name) {
        return (FieldProp) properties.get(name);
    }
}
