// Stand-in for the host platform's start: it plays the host's part, calling a job's start with a JSON input file and printing
// what came back. Open-API jobs (push, preview, match, matchresult, withdraw) take {"interfaceCode", "businessSystemCode",
// "data"}; the form job takes {"formId", "customParams", "steps"}, each step one of {"newrow"} (the entry's "new" button),
// {"set", "value", "row"}, {"click"}, {"item"} or {"closed", "selected"}. The data lives in the file named by -Dimc.data.file; -Dimc.seed.file (comma-separated) adds rows first.
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.stub.frontsystem.FrontSystem;
import kd.imc.sim.formplugin.billcenter.SimBillCenterFillInFormPlugin;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchResultServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillMatchServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImpl;
import kd.imc.sim.formplugin.openapi.service.impl.bill.BillWithdrawImpl;

public final class HostRunner {
    private HostRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostRunner push|preview|match|matchresult|withdraw|form <input.json>");
            System.exit(2);
        }
        String seeds = System.getProperty("imc.seed.file");
        for (String seed : seeds == null ? new String[0] : seeds.split(",")) {
            MemoryStore.read(new String(Files.readAllBytes(Paths.get(seed)), StandardCharsets.UTF_8));
        }
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        Object out = "form".equals(args[0]) ? runForm(input) : callApi(args[0], input);
        System.out.println(JSON.toJSONString(out, SerializerFeature.PrettyFormat));
    }

    /** Calls the open-API service of the job with the request in input; data may be given as JSON or as a string. */
    public static ApiResult callApi(String job, JSONObject input) {
        RequestVo request = new RequestVo();
        request.setInterfaceCode(input.getString("interfaceCode"));
        request.setBusinessSystemCode(input.getString("businessSystemCode"));
        request.setVersion(input.getString("version"));
        Object data = input.get("data");
        request.setData(data instanceof String ? (String) data : JSON.toJSONString(data));
        return service(job).processer(request);
    }

    private static OpenApiService service(String job) {
        switch (job) {
            case "push":
            case "preview":
                return new BillPushServiceImpl();
            case "match":
                return new BillMatchServiceImpl();
            case "matchresult":
                return new BillMatchResultServiceImpl();
            case "withdraw":
                return new BillWithdrawImpl();
            default:
                throw new IllegalArgumentException("unknown job: " + job);
        }
    }

    /** Opens the bill-center fill-in form with its custom parameters, plays the steps, and reports what the form did. */
    public static Map<String, Object> runForm(JSONObject input) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(input.getString("formId"));
        JSONObject params = input.getJSONObject("customParams");
        if (params != null) {
            // the host hands whole numbers over as Long
            params.forEach((k, v) -> parameter.getCustomParams().put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        }
        SimBillCenterFillInFormPlugin plugin = new SimBillCenterFillInFormPlugin();
        FormView view = new FormView(parameter, new FormDataModel(parameter.getFormId(), plugin::propertyChanged));
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        JSONArray steps = input.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            try {
                if (step.containsKey("newrow")) {
                    view.getModel().createNewEntryRow(step.getString("newrow"));
                } else if (step.containsKey("set")) {
                    view.getModel().setValue(step.getString("set"), step.get("value"), step.getIntValue("row"));
                } else if (step.containsKey("click")) {
                    plugin.click(new EventObject(view.getControl(step.getString("click"))));
                } else if (step.containsKey("item")) {
                    plugin.itemClick(new ItemClickEvent(view, step.getString("item")));
                } else if (step.containsKey("closed")) {
                    ListSelectedRowCollection rows = null;
                    if (step.containsKey("selected")) {
                        rows = new ListSelectedRowCollection();
                        for (Object id : step.getJSONArray("selected")) {
                            rows.add(new ListSelectedRow(((Number) id).longValue()));
                        }
                    }
                    plugin.closedCallBack(new ClosedCallBackEvent(view, step.getString("closed"), rows));
                }
            } catch (KDBizException e) {
                // the host shows a plugin's business exception as an error message
                view.showErrorNotification(e.getMessage());
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("billtips", ((Label) view.getControl("billtips")).getText());
        out.put("notifications", view.notifications);
        out.put("visible", view.visible);
        List<Object> shown = new ArrayList<>();
        for (FormShowParameter form : view.shownForms) {
            // a list page shows the rows its filter finds; the host lists their invoice numbers
            QFilter filter = ((ListShowParameter) form).getFilter();
            List<String> rows = new ArrayList<>();
            QueryServiceHelper.query(form.getFormId(), "id,invoiceno", new QFilter[]{filter}).forEach(r -> rows.add(r.getString("invoiceno")));
            shown.add(form.getFormId() + " " + filter + " -> " + rows);
        }
        out.put("shownForms", shown);
        out.put("model", JSON.parseObject(kd.bos.dataentity.serialization.SerializationUtils.toJsonString(view.getModel().getDataEntity())));
        out.put("returnedData", view.returnedData);
        out.put("closed", view.closed);
        out.put("frontSystemNotices", FrontSystem.notices());
        return out;
    }
}
