// Stand-in for the host platform: base of form plugins; the host calls its event methods.
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;
    private final Set<String> itemClickKeys = new LinkedHashSet<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    /**
     * Only records the keys, which getItemClickKeys reads back; the platform instead registers
     * this plugin as the item-click listener of the toolbars with those keys.
     */
    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(java.util.Arrays.asList(keys));
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getView().getControl(key).addClickListener(this);
        }
    }

    public Set<String> getItemClickKeys() {
        return itemClickKeys;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }
}
