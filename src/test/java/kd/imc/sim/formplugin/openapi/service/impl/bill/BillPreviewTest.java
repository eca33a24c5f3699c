/*
 * Exercises the preview API on bills first stored through push, checking what it writes to
 * sim_invoice_preview_data. A preview call stores one record per bill, and all records of a call
 * share an originbillseq key that ends the returned previewUrl. Each record's jsonstring_tag holds
 * the invoices the bill would become. Tests change the stored bill or the push request to drive
 * merging, split limits, the remark and tax-inclusive amounts, and reuse the push test's example
 * and bill helpers.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.bill;
import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BillPreviewTest {
    @BeforeEach
    void seed() throws Exception {
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
    }

    /**
     * Parses the first preview record's jsonstring_tag into the array of planned invoices; a bill
     * with no record makes get(0) throw.
     */
    static JSONArray previewOf(String billNo) {
        DynamicObject record = MemoryStore.query("sim_invoice_preview_data", new QFilter("billno", "=", billNo).toArray()).get(0);
        return JSON.parseArray(record.getString("jsonstring_tag"));
    }

    @Test
    void previewStoresOneRecordPerBillUnderOneLink() throws Exception {
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
        ApiResult result = HostRunner.callApi("preview", example("preview.json"));
        assertTrue(result.getSuccess(), result.getMessage());
        List<DynamicObject> records = MemoryStore.query("sim_invoice_preview_data", new QFilter[0]);
        assertEquals(2, records.size());
        // The key read from the first record must both end the preview link and match the second
        // record, tying both bills to one link.
        String key = records.get(0).getString("originbillseq");
        assertTrue(JSON.parseObject((String) result.getData()).getString("previewUrl").endsWith("key=" + key));
        assertEquals(key, records.get(1).getString("originbillseq"));
        // The first invoice carries the total in Chinese capital numerals, matching the 1342 total
        // the push test asserts for this bill.
        assertEquals("壹仟叁佰肆拾贰元整", previewOf("SO-20261223-001").getJSONObject(0).getString("totalamountbig"));
    }

    @Test
    void previewChecksFailWithTheirCodes() throws Exception {
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
        // An unknown bill number fails with 1001, and the message names it.
        ApiResult unknown = HostRunner.callApi("preview", example("preview-unknown.json"));
        assertEquals("1001", unknown.getErrorCode());
        assertTrue(unknown.getMessage().contains("SO-NOSUCH"), unknown.getMessage());
        // Each row holds a data field, the value put in it and the expected code; saveDate 91 and
        // a non-number both give 1102.
        String[][] cases = {{"orgCode", "NOSUCH", "1001"}, {"needPassword", "YN", "1101"}, {"saveDate", "91", "1102"}, {"saveDate", "x", "1102"}};
        for (String[] c : cases) {
            JSONObject request = example("preview.json");
            request.getJSONObject("data").put(c[0], c[1]);
            assertEquals(c[2], HostRunner.callApi("preview", request).getErrorCode(), c[0] + "=" + c[1]);
        }
        assertTrue(MemoryStore.query("sim_invoice_preview_data", new QFilter[0]).isEmpty());
    }

    @Test
    void invoicesFollowMergeRuleSplitLimitAndAllElectricRemark() throws Exception {
        JSONObject push = example("push.json");
        // Invoice type 082 with showBuyerBank set puts the buyer bank text in front of the remark.
        bill(push).fluentPut("invoiceType", "082").fluentPut("showBuyerBank", "1").put("buyerBankAndAccount", "购方银行 6222");
        JSONArray lines = bill(push).getJSONArray("billDetail");
        // A copy of the second line with amount 100 gives merging a second line of the same goods
        // to fold in.
        JSONObject again = (JSONObject) lines.getJSONObject(1).clone();
        again.put("amount", 100);
        lines.add(again);
        assertTrue(HostRunner.callApi("push", push).getSuccess());
        DynamicObject stored = MemoryStore.query("sim_original_bill", new QFilter("billno", "=", "SO-20261223-001").toArray()).get(0);
        // Merge and split settings are changed on the stored bill after the push, and the rule
        // named here is then given a limit of 800.
        stored.set("automerge", 1);
        stored.set("splitrule", "限额800");
        MemoryStore.save(stored);
        MemoryStore.read("{\"bdm_inv_split_rule_strate\": [{\"id\": 500, \"name\": \"限额800\", \"limitamount\": 800}]}");

        assertTrue(HostRunner.callApi("preview", example("preview.json")).getSuccess());
        JSONArray invoices = previewOf("SO-20261223-001");
        assertEquals(2, invoices.size());
        // 办公桌 1000 is cut at 800; the two 咨询服务 lines (200 + 100) are one line of 300.
        assertEquals(0, new BigDecimal("800").compareTo(invoices.getJSONObject(0).getBigDecimal("invoiceamount")));
        // The second invoice has two items, and its second item is the merged line: amount 300 and
        // tax 18, which is 6% of 300.
        JSONArray second = invoices.getJSONObject(1).getJSONArray("items");
        assertEquals(2, second.size());
        assertEquals(0, new BigDecimal("300").compareTo(second.getJSONObject(1).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("18").compareTo(second.getJSONObject(1).getBigDecimal("tax")));
        assertEquals(1, invoices.getJSONObject(1).getIntValue("billSeq"));
        assertEquals("购方开户银行：购方银行 6222; 示例单据", invoices.getJSONObject(1).getString("remark"));
    }

    @Test
    void taxInclusiveBillPreviewsWithThePushedAmounts() throws Exception {
        JSONObject push = example("push.json");
        // Worked: with includeTaxFlag 1 the line amounts 226 and 106 include tax, so the record
        // shows net 200 + 100 = 300, tax 26 + 6 = 32 and total 332.
        bill(push).put("includeTaxFlag", 1);
        JSONArray lines = bill(push).getJSONArray("billDetail");
        lines.getJSONObject(0).fluentPut("quantity", "10").fluentPut("price", "22.6").put("amount", 226);
        lines.getJSONObject(1).put("amount", 106);
        assertTrue(HostRunner.callApi("push", push).getSuccess());
        ApiResult result = HostRunner.callApi("preview", example("preview.json"));
        assertTrue(result.getSuccess(), result.getMessage());
        DynamicObject record = MemoryStore.query("sim_invoice_preview_data", new QFilter("billno", "=", "SO-20261223-001").toArray()).get(0);
        assertEquals(0, new BigDecimal("300").compareTo(record.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("32").compareTo(record.getBigDecimal("totaltax")));
        assertEquals(0, new BigDecimal("332").compareTo(record.getBigDecimal("totalamount")));
    }
}
