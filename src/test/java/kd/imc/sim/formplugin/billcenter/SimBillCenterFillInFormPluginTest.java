/*
 * Runs the bill-center fill-in form through HostRunner with scripted JSON inputs against an
 * in-memory store seeded before each test. It checks the form output, the stored bill fields, the
 * rows of sim_bill_log and the front-system notices. Variant scripts are built by editing the
 * steps array of the example inputs. The refusal cases share assertConfirmRefused, which expects
 * the form to stay open and the log count to stay the same.
 */
package kd.imc.sim.formplugin.billcenter;

import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.imc.stub.frontsystem.FrontSystem;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SimBillCenterFillInFormPluginTest {
    @BeforeEach
    void seed() throws Exception {
        // The store and the notices are cleared before each seeding, so counts do not carry over
        // between tests.
        MemoryStore.reset();
        FrontSystem.clear();
        MemoryStore.read(example("base-data.json").toJSONString());
        MemoryStore.read(example("billcenter-data.json").toJSONString());
    }

    /**
     * Expects at least one matching bill; an empty result makes get(0) throw.
     */
    private static DynamicObject bill(String billNo) {
        return MemoryStore.query("sim_isomerism_bill_data", new QFilter("billno", "=", billNo).toArray()).get(0);
    }

    /**
     * A null filter counts every log row, and fill-ins and cancels are checked through this count.
     */
    private static int logs() {
        return MemoryStore.query("sim_bill_log", null).size();
    }

    private static JSONArray steps(JSONObject input) {
        return input.getJSONArray("steps");
    }

    private static JSONObject set(String field, Object value, int row) {
        // Builds {"set":field,"row":row,"value":value}; fluentPut keeps value's JSON type, so 301
        // stays a number and "026" stays a string.
        return JSON.parseObject("{\"set\":\"" + field + "\",\"row\":" + row + "}").fluentPut("value", value);
    }

    @SuppressWarnings("unchecked")
    private static List<String> notifications(Map<String, Object> out) {
        return (List<String>) out.get("notifications");
    }

    @Test
    void fillInSavesRelationsUpdatesBillsNotifiesAndCloses() throws Exception {
        Map<String, Object> out = HostRunner.runForm(example("billcenter-fillin.json"));
        assertEquals("本次勾选的账单总金额合计是:500.00元", out.get("billtips"));
        assertEquals("cofirmaddrelateinvs", out.get("returnedData"));
        assertTrue((Boolean) out.get("closed"));
        DynamicObject bill = bill("BC2026120001");
        assertEquals("1", bill.getString("invoice_status"));
        assertEquals("1", bill.getString("fill_in_status"));
        assertEquals(0, bill.getBigDecimal("invoice_amount").compareTo(new BigDecimal("300")));
        assertEquals(0, bill.getBigDecimal("remain_amount").signum());
        assertEquals(2, bill.getDynamicObjectCollection("invoice").size());
        assertEquals(2, logs());
        assertEquals(4, FrontSystem.notices().size());
        // Of the four notices, the second carries the second invoice's number.
        assertEquals("26312000000000000002", FrontSystem.notices().get(1).getJSONObject("data").getString("invoiceNum"));
    }

    @Test
    void cancelRebuildsRowsFromTheLogsAndRestoresTheBills() throws Exception {
        // A fill-in runs first so that cancel has log rows to rebuild its rows from.
        HostRunner.runForm(example("billcenter-fillin.json"));
        Map<String, Object> out = HostRunner.runForm(example("billcenter-cancel.json"));
        assertEquals("本次勾选的账单总金额合计是:500.00元", out.get("billtips"));
        JSONObject model = (JSONObject) out.get("model");
        assertEquals(2, model.getJSONArray("bill_entryentity").size());
        assertEquals(2, model.getJSONArray("invoice_entryentity").size());
        assertEquals("canceladdrelateinvs", out.get("returnedData"));
        DynamicObject bill = bill("BC2026120002");
        assertEquals("0", bill.getString("invoice_status"));
        assertEquals("0", bill.getString("fill_in_status"));
        assertEquals(0, bill.getBigDecimal("invoice_amount").signum());
        assertEquals(0, bill.getBigDecimal("remain_amount").compareTo(new BigDecimal("200")));
        assertTrue(bill.getDynamicObjectCollection("invoice").isEmpty());
        assertEquals(0, logs());
    }

    @Test
    void viewHidesTheButtonsAndSavesNothing() throws Exception {
        JSONObject input = example("billcenter-view.json");
        // Appends a cancel click to the view script; the form closes with no returned data and
        // writes no logs.
        steps(input).add(JSON.parseObject("{\"item\":\"cancel\"}"));
        Map<String, Object> out = HostRunner.runForm(input);
        assertEquals(Boolean.FALSE, ((Map<?, ?>) out.get("visible")).get("buttonpane"));
        assertEquals("本次勾选的账单总金额合计是:0.00元", out.get("billtips"));
        assertTrue((Boolean) out.get("closed"));
        assertEquals(null, out.get("returnedData"));
        assertEquals(0, logs());
    }

    @Test
    void pickerListsUnusedInvoicesOfTheFamilyAndFillsTheChosenOne() throws Exception {
        Map<String, Object> out = HostRunner.runForm(example("billcenter-picker.json"));
        List<?> shown = (List<?>) out.get("shownForms");
        assertTrue(shown.get(0).toString().endsWith("-> [26312000000000000001, 26312000000000000002]"), shown.toString());
        // The first picker lists both invoices, the second only the invoice ending in 2, and one
        // row is filled.
        assertTrue(shown.get(1).toString().endsWith("-> [26312000000000000002]"), shown.toString());
        JSONArray rows = ((JSONObject) out.get("model")).getJSONArray("invoice_entryentity");
        assertEquals(1, rows.size());
        assertEquals(339, rows.getJSONObject(0).getIntValue("totalamount"));
        assertEquals(List.of("error: 所选择的发票数据为空！"), notifications(out));
    }

    @Test
    void invoiceCodeAndNumberFormatsGiveTheirTipsAndAValidPairIsLookedUp() throws Exception {
        // The unchanged script gives only the 20-digit number tip.
        assertEquals(List.of("tip: 数电票号码只允许输入20位数字"), notifications(HostRunner.runForm(example("billcenter-wrong-no.json"))));

        JSONObject input = example("billcenter-wrong-no.json");
        JSONArray steps = steps(input);
        // Drops the third step; the eight appended edits give exactly the three tips asserted, in
        // order, and the final type, code and 8-digit number are looked up into a row totalling
        // 106.
        steps.remove(2);
        steps.add(set("invoicetype", "026", 0));
        steps.add(set("invoicecode", "0310023001", 0));
        steps.add(set("invoiceno", "1234567", 0));
        steps.add(set("invoicecode", "0310023001", 0));
        steps.add(set("invoicetype", "004", 0));
        steps.add(set("invoicecode", "031002300111", 0));
        steps.add(set("invoicetype", "026", 0));
        steps.add(set("invoiceno", "12345678", 0));
        Map<String, Object> out = HostRunner.runForm(input);
        assertEquals(List.of("tip: 发票号码只允许输入8位数字", "tip: 电票发票号码只允许输入12位数字", "tip: 纸票发票号码只允许输入10位数字"),
                notifications(out));
        JSONObject row = ((JSONObject) out.get("model")).getJSONArray("invoice_entryentity").getJSONObject(0);
        assertEquals(106, row.getIntValue("totalamount"));
    }

    @Test
    void confirmRefusesBadAmountsSignsEmptyInvoicesAndUsedInvoices() throws Exception {
        JSONObject rowOver = example("billcenter-fillin.json");
        // Replaces step 6 so that row 0 asks for 301, more than that bill allows.
        steps(rowOver).set(6, set("fill_in_amount", 301, 0));
        assertConfirmRefused(rowOver, "第1行账单的回填金额不合理");

        JSONObject overInvoices = example("billcenter-fillin.json");
        // Steps are removed from the highest index down, so each earlier index still points at the
        // intended step.
        steps(overInvoices).remove(5);
        steps(overInvoices).remove(4);
        steps(overInvoices).remove(3);
        assertConfirmRefused(overInvoices, "回填的总金额超出发票总金额");

        JSONObject negative = example("billcenter-fillin.json");
        negative.getJSONObject("customParams").put("fillInBillType", "Negative");
        for (Object o : negative.getJSONObject("customParams").getJSONArray("dynamicObjects")) {
            ((JSONObject) o).put("total_amount", -300);
        }
        // With the bill totals at -300 and fills of -100, the invoice total is not negative and
        // confirm refuses.
        steps(negative).set(6, set("fill_in_amount", -100, 0));
        steps(negative).set(7, set("fill_in_amount", -100, 1));
        assertConfirmRefused(negative, "单据合计为负，回填的发票总金额必须为负");

        JSONObject noInvoices = example("billcenter-fillin.json");
        // A lone confirm click, with no invoice rows at all.
        noInvoices.put("steps", JSON.parseArray("[{\"item\":\"cofirmaddrelateinvs\"}]"));
        assertConfirmRefused(noInvoices, "发票区域的分录数据为空，不能操作确认回填");

        JSONObject sameNumberTwice = example("billcenter-fillin.json");
        // Inserts a second invoice row carrying the number already in the script, which confirm
        // rejects as a duplicate.
        steps(sameNumberTwice).add(6, set("invoiceno", "26312000000000000001", 1));
        assertConfirmRefused(sameNumberTwice, "重复添加发票分录数据");

        HostRunner.runForm(example("billcenter-fillin.json"));
        // After a successful fill-in, the same invoices cannot be filled in again, and the log
        // count stays at the first run's two.
        assertConfirmRefused(example("billcenter-fillin.json"), "不可回填");
        assertEquals(2, logs());
    }

    private static void assertConfirmRefused(JSONObject input, String message) {
        int before = logs();
        Map<String, Object> out = HostRunner.runForm(input);
        List<String> notes = notifications(out);
        // Only the last notification is checked; the count taken before the run shows no log row
        // was written.
        assertTrue(notes.get(notes.size() - 1).contains(message), notes.toString());
        assertFalse((Boolean) out.get("closed"));
        assertEquals(before, logs());
    }
}
