// Stand-in for the host platform: what a plugin can do with its form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showSuccessNotification(String msg);

    void showMessage(String msg);

    void updateView();

    void updateView(String key);

    void returnDataToParent(Object data);

    void close();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    void showForm(FormShowParameter parameter);
}
