package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 界面打开的工具
 */
public class ViewUtil {
    private ViewUtil() {
    }

    /**
     * 打开列表页面，关闭时以 actionId 回调到插件的 closedCallBack
     * @param plugin 当前插件
     * @param filter 列表过滤条件，可为空
     * @param entity 列表实体
     * @param actionId 回调标识
     * @param multiSelect 是否多选
     * @param lookUp 是否为选择（查找）列表
     * @param customParams 自定义参数，可为空
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String entity, String actionId,
                                    boolean multiSelect, boolean lookUp, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(lookUp);
        if (filter != null) {
            parameter.setFilter(filter);
        }
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }
}
