// Stand-in for the host platform: the data behind a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entry);

    int createNewEntryRow(String entry);

    void deleteEntryRow(String entry, int row);

    void deleteEntryData(String entry);

    int getEntryRowCount(String entry);

    DynamicObject getDataEntity();
}
