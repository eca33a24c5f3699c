// Stand-in for the host platform: a form view that records what the plugin did to it, so a run can print it.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    public final List<String> notifications = new ArrayList<>();
    public final Map<String, Boolean> visible = new LinkedHashMap<>();
    public final Map<String, Boolean> enabled = new LinkedHashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public Object returnedData;
    public boolean closed;

    public FormView(FormShowParameter parameter, IDataModel model) {
        this.parameter = parameter;
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject kinds = EntityMetadataCache.getMetadata(parameter.getFormId()).getJSONObject("controls");
            return kinds != null && "label".equals(kinds.getString(k)) ? new Label(k) : new TextEdit(k);
        });
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", value);
        }
    }

    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    public void showMessage(String msg) {
        notifications.add("message: " + msg);
    }

    /**
     * Does nothing in this stub, while the platform's updateView pushes the model's changed values
     * to the client form.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    public void close() {
        closed = true;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public void showForm(FormShowParameter shown) {
        shownForms.add(shown);
    }
}
