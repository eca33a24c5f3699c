/*
 * Exercises the push API, which checks bills and stores them in sim_original_bill with their
 * sim_original_bill_item lines, and the auto-invoicing that can follow it. Before each test the
 * in-memory store is reset and reseeded from base-data.json, and requests are loaded from the
 * examples directory and changed for each case. The public example helper and the bill helper are
 * shared with the match, preview and withdraw tests. Cases cover computed totals, detail and batch
 * check codes, updates on a repeated push, the per-bill lock and the approval switch.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import host.HostRunner;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class BillPushServiceImplTest {
    /**
     * Reads examples/<name> relative to the working directory as UTF-8 JSON; each call parses the
     * file anew, so a test may change the result freely.
     */
    public static JSONObject example(String name) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), "UTF-8"));
    }

    @BeforeEach
    void seed() throws Exception {
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
    }

    /**
     * Returns the first bill of the request itself, so changes to it go into the request.
     */
    static JSONObject bill(JSONObject request) {
        return request.getJSONArray("data").getJSONObject(0);
    }

    @Test
    void pushSavesBillWithComputedTotalsAndSellerFromEnterprise() throws Exception {
        JSONObject request = example("push.json");
        // Only the second bill gets a drawer, showing that bill fields are kept per bill.
        request.getJSONArray("data").getJSONObject(1).put("drawer", "李四");
        ApiResult result = HostRunner.callApi("push", request);
        assertTrue(result.getSuccess(), result.getMessage());
        List<DynamicObject> bills = MemoryStore.query("sim_original_bill", new QFilter("billno", "=", "SO-20261223-001").toArray());
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // Worked: line amounts 1000 and 200 give invoiceamount 1200, tax 130 + 12 = 142 and total
        // 1342. The seller name comes from the enterprise of the seller tax number.
        assertEquals(0, new BigDecimal("1200").compareTo(bill.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("142").compareTo(bill.getBigDecimal("totaltax")));
        assertEquals(0, new BigDecimal("1342").compareTo(bill.getBigDecimal("totalamount")));
        assertEquals("上海示例科技有限公司", bill.getString("salername"));
        assertEquals(2, bill.getDynamicObjectCollection("sim_original_bill_item").size());
        assertEquals("李四", MemoryStore.query("sim_original_bill", new QFilter("billno", "=", "SO-20261223-002").toArray()).get(0).getString("drawer"));
    }

    @Test
    void unknownSellerTaxNumberIsRefused() throws Exception {
        JSONObject request = example("push.json");
        // A seller tax number with no enterprise fails the whole call, and neither bill is saved.
        bill(request).put("sellerTaxpayerId", "91440000MA5NOSUCH1");
        ApiResult result = HostRunner.callApi("push", request);
        assertFalse(result.getSuccess());
        assertTrue(MemoryStore.query("sim_original_bill", new QFilter[0]).isEmpty());
    }

    @Test
    void detailRulesRejectBadTaxQuantityAndDiscountLines() throws Exception {
        JSONObject request = example("push.json");
        // A tax of 131 on the first line is more than 0.06 away from the tax its amount implies.
        bill(request).getJSONArray("billDetail").getJSONObject(0).put("taxAmount", 131);
        assertEquals("1007", HostRunner.callApi("push", request).getErrorCode(), "tax off by more than 0.06");

        request = example("push.json");
        // At price 400, quantity times price no longer equals the line amount.
        bill(request).getJSONArray("billDetail").getJSONObject(0).put("price", "400");
        assertEquals("1007", HostRunner.callApi("push", request).getErrorCode(), "quantity times price differs");

        request = example("push.json");
        // Making the first line a discount line (lineProperty 1) fails, because a discount line
        // may not come first or be positive.
        bill(request).getJSONArray("billDetail").getJSONObject(0).put("lineProperty", 1);
        assertEquals("1007", HostRunner.callApi("push", request).getErrorCode(), "discount line first and positive");
    }

    @Test
    void includeTaxFlagSplitsTaxOutOfTheSentAmount() throws Exception {
        JSONObject request = example("push.json");
        // Worked: price 565 and amount 1130 with tax included store net 1000 and tax 130, since
        // 1000 × 1.13 = 1130.
        bill(request).put("includeTaxFlag", 1);
        bill(request).getJSONArray("billDetail").getJSONObject(0).put("price", "565");
        bill(request).getJSONArray("billDetail").getJSONObject(0).put("amount", 1130);
        assertTrue(HostRunner.callApi("push", request).getSuccess());
        DynamicObject item = MemoryStore.query("sim_original_bill", new QFilter[0]).get(0)
                .getDynamicObjectCollection("sim_original_bill_item").get(0);
        assertEquals(0, new BigDecimal("1000").compareTo(item.getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("130").compareTo(item.getBigDecimal("tax")));
    }

    @Test
    void sameBillNumberTwiceInOneBatchIsRefused() throws Exception {
        JSONObject request = example("push.json");
        // The first bill is appended again as an independent copy, so the batch holds its bill
        // number twice.
        request.getJSONArray("data").add(JSON.parseObject(bill(request).toJSONString()));
        ApiResult result = HostRunner.callApi("push", request);
        assertFalse(result.getSuccess());
    }

    @Test
    void batchChecksFailWithTheirCodes() throws Exception {
        JSONObject request = example("push.json");
        request.put("data", new com.alibaba.fastjson.JSONArray());
        assertEquals("1001", HostRunner.callApi("push", request).getErrorCode(), "no bills");

        request = example("push.json");
        bill(request).remove("billNo");
        assertEquals("1011", HostRunner.callApi("push", request).getErrorCode(), "blank bill number");

        assertEquals("1012", HostRunner.callApi("push", example("push-error.json")).getErrorCode(), "buyer tax number over 20");

        request = example("push.json");
        bill(request).remove("billDetail");
        assertEquals("1004", HostRunner.callApi("push", request).getErrorCode(), "no detail");
        // The codes come from separate checks, and the empty store shows that none of these calls
        // saved a bill.
        assertTrue(MemoryStore.query("sim_original_bill", new QFilter[0]).isEmpty());
    }

    @Test
    void secondPushUpdatesInPlaceAndARunningPushLocksItsBill() throws Exception {
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
        // Two pushes still leave two rows, so a bill number already stored is updated, not added
        // again.
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
        assertEquals(2, MemoryStore.query("sim_original_bill", new QFilter[0]).size());

        // The lock name joins BILL_PUSH_, the seller tax number and the bill number. Holding it
        // makes the push of that bill fail with 1010, and the finally block frees it so later
        // tests can push.
        DLock running = DLock.create("BILL_PUSH_91310000MA1FL0001XSO-20261223-001");
        assertTrue(running.tryLock());
        try {
            assertEquals("1010", HostRunner.callApi("push", example("push.json")).getErrorCode());
        } finally {
            running.unlock();
        }
    }

    @Test
    void autoInvoiceIssuesOrHandsTheBillToTheConfiguredApprovalFlow() throws Exception {
        JSONObject request = example("push.json");
        bill(request).put("autoInvoice", 1);
        request.getJSONArray("data").remove(1);
        assertTrue(HostRunner.callApi("push", request).getSuccess());
        assertEquals(1, MemoryStore.query("sim_vatinvoice", new QFilter[0]).size());

        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
        // With the approval switch on and a stub flow class configured, the same push issues
        // nothing: the bill goes to the flow's SUBMITTED list and validstate stays 0.
        MemoryStore.read("{\"bdm_imc_config\": [{\"id\": 1, \"type\": \"sim_approval\", \"key\": \"workflow_switch\", \"value\": \"Y\"},"
                + "{\"id\": 2, \"type\": \"sim_approval\", \"key\": \"workflow_class\", \"value\": \"kd.imc.stub.approval.ApprovalFlow\"}]}");
        assertTrue(HostRunner.callApi("push", request).getSuccess());
        assertTrue(MemoryStore.query("sim_vatinvoice", new QFilter[0]).isEmpty());
        assertEquals(List.of("SO-20261223-001"), kd.imc.stub.approval.ApprovalFlow.SUBMITTED);
        assertEquals("0", MemoryStore.query("sim_original_bill", new QFilter[0]).get(0).getString("validstate"));

        // Bill 1 is issued alone; bills 2 and 3 (auto-merge) are merged into one invoice.
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
        request = example("push.json");
        // A third bill is added as a copy of the second, renamed SO-20261223-003.
        request.getJSONArray("data").add(JSON.parseObject(request.getJSONArray("data").getJSONObject(1).toJSONString()).fluentPut("billNo", "SO-20261223-003"));
        for (int i = 0; i < 3; i++) {
            request.getJSONArray("data").getJSONObject(i).fluentPut("autoInvoice", 1).put("autoMerge", i == 0 ? 0 : 1);
        }
        assertTrue(HostRunner.callApi("push", request).getSuccess());
        assertEquals(2, MemoryStore.query("sim_vatinvoice", new QFilter[0]).size());
    }
}
