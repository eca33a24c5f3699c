// Stand-in for the host platform: a form's data (head fields and entry rows from metadata/<formId>.json);
// setValue outside beginInit/endInit tells the plugin through propertyChanged.
package kd.bos.entity.datamodel;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

public class FormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> listener;
    private int init;

    public FormDataModel(String formId, Consumer<PropertyChangedArgs> listener) {
        this.data = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        this.listener = listener;
    }

    /** The entry that holds a field, or null for a head field. */
    private String entryOf(String name) {
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            FieldProp f = (FieldProp) p;
            if (f.getItemType() != null && f.getItemType().field(name) != null) {
                return f.getName();
            }
        }
        return null;
    }

    private DynamicObject target(String name, int row) {
        String entry = entryOf(name);
        return entry == null ? data : getEntryEntity(entry).get(row);
    }

    public Object getValue(String name) {
        return getValue(name, 0);
    }

    public Object getValue(String name, int row) {
        return target(name, row).get(name);
    }

    public void setValue(String name, Object value) {
        setValue(name, value, 0);
    }

    public void setValue(String name, Object value, int row) {
        DynamicObject target = target(name, row);
        Object old = target.get(name);
        target.set(name, value);
        FieldProp f = target.getDataEntityType().field(name);
        // The listener is told even when the new value equals the old one, whereas the platform
        // raises propertyChanged only for a real change.
        if (init == 0 && listener != null) {
            listener.accept(new PropertyChangedArgs(f != null ? f : new FieldProp(name, "text"),
                    new ChangeData[]{new ChangeData(row, old, target.get(name))}));
        }
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init = Math.max(0, init - 1);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    /**
     * No row-added event reaches the plugin here, unlike the platform's model.
     */
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryEntity(entry).size() - 1;
    }

    public void deleteEntryRow(String entry, int row) {
        getEntryEntity(entry).remove(row);
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public DynamicObject getDataEntity() {
        return data;
    }
}
