package kd.imc.sim.formplugin.match;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Applies an organisation's drawer strategies (bdm_drawer_strategy) and invoice-type rules
 * (bdm_invoicetype_manage) to invoice application bills.
 */
public class BillMatchHelper {
    private static final String[] DRAWER_FIELDS = {"drawer", "payee", "reviewer"};

    /**
     * Uses the first strategy whose systemsource is blank or the bill's, else the default one.
     * drawerstrategy gives one code per person (drawer, payee, reviewer): "1" keeps the bill's
     * value and falls back to the strategy's, "2" always takes the strategy's.
     */
    public void matchDrawer(DynamicObject bill, DynamicObject[] drawerStrategys, DynamicObject defaultDrawerStrategy) {
        DynamicObject strategy = defaultDrawerStrategy;
        for (DynamicObject s : drawerStrategys) {
            if (StringUtils.isBlank(s.getString("systemsource")) || s.getString("systemsource").equals(bill.getString("systemsource"))) {
                strategy = s;
                break;
            }
        }
        String[] codes = StringUtils.defaultString(strategy.getString("drawerstrategy")).split(",");
        for (int i = 0; i < DRAWER_FIELDS.length && i < codes.length; i++) {
            String configured = strategy.getString(DRAWER_FIELDS[i]);
            if ("2".equals(codes[i]) || "1".equals(codes[i]) && StringUtils.isBlank(bill.getString(DRAWER_FIELDS[i]))
                    && StringUtils.isNotBlank(configured)) {
                bill.set(DRAWER_FIELDS[i], configured);
            }
        }
    }

    /** Sets the bill's invoice type from the first rule whose condition it meets (see pickInvoiceType). */
    public void matchInvoiceType(BillVo billVo, DynamicObject[] invoiceTypeManages) {
        Map<String, Object> values = new HashMap<>();
        ((JSONObject) JSON.toJSON(billVo)).forEach((k, v) -> values.put(k.toLowerCase(Locale.ROOT), v));
        billVo.setInvoiceType(pickInvoiceType(values::get, billVo.getInvoiceType(), invoiceTypeManages));
    }

    /** Drawer and invoice-type matching of stored-form bills, with each organisation's rules of sourceType. */
    public void matchAll(List<DynamicObject> bills, String sourceType) {
        Map<Long, DynamicObject[]> strategies = new HashMap<>();
        Map<Long, DynamicObject[]> typeRules = new HashMap<>();
        DynamicObject defaultStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultStrategy.set("drawerstrategy", "1,1,1");
        for (DynamicObject bill : bills) {
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"));
            matchDrawer(bill, strategies.computeIfAbsent(orgId, DrawerStrategyHelper::queryDrawerStrategyByOrg), defaultStrategy);
            DynamicObject[] rules = typeRules.computeIfAbsent(orgId, id -> BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    "filter_tag,invoicetype,ctrlstrategy", ImcBaseDataHelper.getInvoiceTypeManage(id).and("sourcetype", "=", sourceType).toArray(),
                    "priority asc, ctrlstrategy desc"));
            bill.set("invoicetype", pickInvoiceType(f -> {
                Object v = bill.get(f);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }, bill.getString("invoicetype"), rules));
        }
    }

    /**
     * The first rule (in the given order) whose filter_tag the bill meets decides: ctrlstrategy
     * "1" forces its type, otherwise its type only fills a blank one. filter_tag is a JSON object
     * of bill field -> value or array of allowed values; blank matches every bill.
     */
    private static String pickInvoiceType(Function<String, Object> field, String current, DynamicObject[] rules) {
        for (DynamicObject rule : rules) {
            if (!meets(field, rule.getString("filter_tag"))) {
                continue;
            }
            if ("1".equals(rule.getString("ctrlstrategy")) || StringUtils.isBlank(current)) {
                return rule.getString("invoicetype");
            }
            return current;
        }
        return current;
    }

    private static boolean meets(Function<String, Object> field, String filterTag) {
        if (StringUtils.isBlank(filterTag)) {
            return true;
        }
        for (Map.Entry<String, Object> cond : JSON.parseObject(filterTag).entrySet()) {
            String actual = String.valueOf(field.apply(cond.getKey().toLowerCase(Locale.ROOT)));
            Object expected = cond.getValue();
            boolean ok = expected instanceof JSONArray ? ((JSONArray) expected).stream().anyMatch(e -> String.valueOf(e).equals(actual))
                    : String.valueOf(expected).equals(actual);
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
