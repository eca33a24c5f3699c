// Stand-in for the host platform: a field of an entity read from metadata/<entity>.json.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final String type;
    private DynamicObjectType itemType;

    public FieldProp(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** text, long, int, decimal, date, boolean, ref:entity or entry. */
    public String getType() {
        return type;
    }

    public String getRefEntity() {
        return type.startsWith("ref:") ? type.substring(4) : null;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public static FieldProp of(String name, String type) {
        if ("decimal".equals(type)) {
            return new DecimalProp(name);
        }
        return "date".equals(type) ? new DateTimeProp(name) : new FieldProp(name, type);
    }
}
