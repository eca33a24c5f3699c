// Stand-in for the host platform: how a list page is opened.
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private boolean multiSelect;
    private boolean lookUp;
    private QFilter filter;

    public void setBillFormId(String billFormId) {
        setFormId(billFormId);
    }

    public String getBillFormId() {
        return getFormId();
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }
}
