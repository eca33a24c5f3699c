/*
 * Exercises the match and matchresult API calls against an in-memory store that is reset and
 * reseeded from base-data.json before each test. A match request saves one sim_billmatch_data row
 * per bill under a generated batch number, and matchresult looks rows up by that number. Each
 * saved row keeps the enriched request in requestdata_tag, so tests read the tax numbers,
 * organization and goods codes filled in from names there. Each failure case edits a fresh copy of
 * match.json so that only one field differs from a request that passes.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostRunner;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BillMatchServiceImplTest {
    @BeforeEach
    void seed() throws Exception {
        // Clearing first keeps rows saved by an earlier test from changing the counts asserted
        // below.
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
    }

    /**
     * Returns the i-th bill of the request's data array itself, so a put on it changes the request
     * sent next.
     */
    private static JSONObject bill(JSONObject request, int i) {
        return request.getJSONArray("data").getJSONObject(i);
    }

    /**
     * Only the error code is returned, because the failure cases below compare nothing else.
     */
    private static String match(JSONObject request) {
        return HostRunner.callApi("match", request).getErrorCode();
    }

    @Test
    void matchSavesBothBillsUnderOneBatchThatTheResultJobReturns() throws Exception {
        ApiResult result = HostRunner.callApi("match", example("match.json"));
        assertTrue(result.getSuccess(), result.getMessage());
        // The batch number is the call's data; both bills of match.json must be stored under it.
        String batchNo = (String) result.getData();
        assertTrue(batchNo.startsWith("BM"), batchNo);
        assertEquals(2, MemoryStore.query("sim_billmatch_data", new QFilter("batchno", "=", batchNo).toArray()).size());

        JSONObject query = example("matchresult.json");
        query.getJSONObject("data").put("batchNo", batchNo);
        ApiResult found = HostRunner.callApi("matchresult", query);
        assertTrue(found.getSuccess(), found.getMessage());
        JSONArray rows = JSON.parseArray((String) found.getData());
        assertEquals("RB-20261223-001", rows.getJSONObject(0).getString("billNo"));
        assertEquals("0", rows.getJSONObject(1).getString("matchStatus"));

        // An unknown batch number fails with code 1203 instead of returning an empty list.
        query.getJSONObject("data").put("batchNo", "BM_NO_SUCH_BATCH");
        assertEquals("1203", HostRunner.callApi("matchresult", query).getErrorCode());
    }

    @Test
    void sellerNameAndBuyerTitleFillTaxNumbersAndGoodsNameFillsCodes() throws Exception {
        assertTrue(HostRunner.callApi("match", example("match.json")).getSuccess());
        // The second bill's stored request shows the enrichment: its tax numbers come from the
        // seller name and buyer title, and orgId 10 and ctrlStrategy 2 are filled from base data.
        JSONObject saved = JSON.parseObject(MemoryStore.query("sim_billmatch_data",
                new QFilter("billno", "=", "RB-20261223-002").toArray()).get(0).getString("requestdata_tag"));
        assertEquals("91310000MA1FL0001X", saved.getString("salerTaxNo"));
        assertEquals("91110000MA00BUY01Y", saved.getString("buyerTaxNo"));
        assertEquals(10L, saved.getLongValue("orgId"));
        assertEquals("2", saved.getJSONObject("config").getString("ctrlStrategy"));
        JSONObject item = saved.getJSONArray("items").getJSONObject(0);
        // The goods name alone fills goodsCode and spbm, and the stored goodsName is rewritten to
        // the starred form checked below.
        assertEquals("3040201990000000000", item.getString("goodsCode"));
        assertEquals("G002", item.getString("spbm"));
        assertEquals("*咨询服务*咨询服务", item.getString("goodsName"));
    }

    @Test
    void checksFailWithTheirCodesAndSaveNothing() throws Exception {
        // Each case starts from a fresh match.json and changes one thing, so the expected code
        // belongs to that change alone.
        JSONObject request = example("match.json");
        request.put("data", new JSONArray());
        assertEquals("1201", match(request), "no bills");

        assertEquals("1202", match(example("match-error.json")), "no org, seller tax or seller name");

        request = example("match.json");
        bill(request, 1).put("redReason", "9");
        assertEquals("1202", match(request), "no configuration for the red reason");

        request = example("match.json");
        bill(request, 0).put("salerTaxNo", "91440000MA5NOSUCH1");
        assertEquals("1202", match(request), "org code and seller tax differ");

        // Adds enterprise 150, whose tax number the next bill uses with orgCode removed, so the
        // organization can only come from that tax number.
        MemoryStore.read("{\"bdm_enterprise_baseinfo\": [{\"id\": 150, \"number\": \"91320000MA1NOORG1X\"}]}");
        request = example("match.json");
        bill(request, 0).fluentPut("salerTaxNo", "91320000MA1NOORG1X").remove("orgCode");
        assertEquals("1202", match(request), "seller tax of an enterprise with no organization");

        request = example("match.json");
        bill(request, 1).put("invoiceType", "004");
        assertEquals("1202", match(request), "special invoice sent without buyer tax");

        request = example("match.json");
        bill(request, 0).getJSONArray("items").getJSONObject(0).remove("num");
        assertEquals("1202", match(request), "price without quantity");

        request = example("match.json");
        bill(request, 1).getJSONArray("items").getJSONObject(0).put("goodsName", "无此商品");
        assertEquals("1202", match(request), "unknown goods name");
        // No failing call left a row behind.
        assertTrue(MemoryStore.query("sim_billmatch_data", new QFilter[0]).isEmpty());
    }
}
