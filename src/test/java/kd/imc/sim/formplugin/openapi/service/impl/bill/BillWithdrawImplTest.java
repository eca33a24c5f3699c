/*
 * Exercises the withdraw API, which deletes application bills by serial number together with the
 * pending invoices, red confirm bills and relation rows linked to them. Each test reseeds the
 * store from base-data.json and then adds rows through MemoryStore.read; reading a row again with
 * the same id replaces it, as when invoice 11 gets a new status. Request checks fail the whole
 * call with one code. Per-bill outcomes come back as a JSON array in the data, with one errorCode
 * entry per bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import host.HostRunner;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.MemoryStore;
import kd.imc.bdm.common.util.CacheHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BillWithdrawImplTest {
    @BeforeEach
    void seed() throws Exception {
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
    }

    private static int count(String entity) {
        // Counts all rows of an entity by passing no filter.
        return MemoryStore.query(entity, null).size();
    }

    private static ApiResult withdraw(String... billNos) throws Exception {
        // Sends withdraw.json with its serialNos replaced by the given bill numbers.
        JSONObject request = example("withdraw.json");
        request.getJSONObject("data").put("serialNos", billNos);
        return HostRunner.callApi("withdraw", request);
    }

    /** Application bill 1 (bill number W1) linked to pending invoice 11, plus the rows given. */
    private static void seedBill(String billSource, String invoiceStatus, String more) {
        // billSource and invoiceStatus are spliced in as strings, and more must begin with a comma
        // because it is appended after the relation array.
        MemoryStore.read("{\"sim_original_bill\": [{\"id\": 1, \"billno\": \"W1\", \"orgid\": 10, \"billsource\": \"" + billSource
                + "\", \"billsourcetype\": \"A\", \"confirmstate\": \"1\"}],"
                + "\"sim_vatinvoice\": [{\"id\": 11, \"orgid\": 10, \"orderno\": \"L11\", \"issuestatus\": \"" + invoiceStatus + "\"}],"
                + "\"sim_bill_inv_relation\": [{\"id\": 21, \"sbillid\": 1, \"tbillid\": 11, \"ttable\": \"sim_vatinvoice\"}]" + more + "}");
    }

    @Test
    void withdrawDeletesBothPushedBills() throws Exception {
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
        ApiResult result = HostRunner.callApi("withdraw", example("withdraw.json"));
        assertTrue(result.getSuccess(), result.getMessage());
        assertEquals("1300", JSON.parseArray((String) result.getData()).getJSONObject(1).getString("errorCode"));
        assertEquals(0, count("sim_original_bill"));
    }

    @Test
    void requestChecksFailWithTheirCodes() throws Exception {
        // These failures concern the request as a whole, so each is read from the call's error
        // code, not from a per-bill entry.
        assertEquals("1306", HostRunner.callApi("withdraw", example("withdraw-unknown.json")).getErrorCode());
        assertEquals("1303", HostRunner.callApi("withdraw", example("withdraw-empty.json")).getErrorCode());
        // 51 serial numbers are more than the call accepts.
        assertEquals("1304", withdraw(Collections.nCopies(51, "X").toArray(new String[0])).getErrorCode());
        JSONObject request = example("withdraw.json");
        request.getJSONObject("data").put("sellerTaxpayerId", "123");
        assertEquals("1302", HostRunner.callApi("withdraw", request).getErrorCode());
        request.getJSONObject("data").put("sellerTaxpayerId", "91440000MA5NOSUCH1");
        assertEquals("1305", HostRunner.callApi("withdraw", request).getErrorCode());
        // Reading organization 10 again with enterprisemainorg 0 leaves the seller's enterprise
        // without a main organization, and the message says so.
        MemoryStore.read("{\"bdm_org\": [{\"id\": 10, \"number\": \"ORG01\", \"epinfo\": 100, \"enterprisemainorg\": \"0\"}]}");
        assertEquals("销方纳税人识别号对应的企业未设置主组织", HostRunner.callApi("withdraw", example("withdraw.json")).getMessage());
    }

    @Test
    void billStateAndRelatedInvoicesBlockWithdrawal() throws Exception {
        // Bill source 1 is refused outright with 1307; the later cases use source 2, so the linked
        // documents decide.
        seedBill("1", "2", "");
        assertEquals("1307", withdraw("W1").getErrorCode());

        // An invoice in status 0 counts as issued, and the message names its order number L11.
        seedBill("2", "0", "");
        ApiResult result = withdraw("W1");
        assertEquals("1310", result.getErrorCode(), "invoice already issued");
        assertTrue(result.getMessage().contains("L11"));

        // Status 1 together with an invoice number also blocks the withdrawal.
        MemoryStore.read("{\"sim_vatinvoice\": [{\"id\": 11, \"orgid\": 10, \"issuestatus\": \"1\", \"invoiceno\": \"00000001\"}]}");
        assertEquals("1310", withdraw("W1").getErrorCode(), "failed invoice found issued");

        // A linked red confirm bill in confirm status 04 blocks as well, with a message about the
        // confirmation.
        MemoryStore.read("{\"sim_red_confirm_bill\": [{\"id\": 31, \"number\": \"R31\", \"uploadstatus\": \"1\", \"confirmstatus\": \"04\"}],"
                + "\"sim_bill_inv_relation\": [{\"id\": 21, \"sbillid\": 1, \"tbillid\": 31, \"ttable\": \"sim_red_confirm_bill\"}]}");
        result = withdraw("W1");
        assertEquals("1310", result.getErrorCode(), "red confirm bill already confirmed");
        assertTrue(result.getMessage().contains("购销双方已确认"));

        // A cached value under 1workbench gives 1309, and it is removed so later tests start
        // without it.
        CacheHelper.put("1workbench", "1", 0);
        assertEquals("1309", withdraw("W1").getErrorCode());
        CacheHelper.remove("1workbench");
        // After all the refusals, the bill and the red confirm bill are both still there.
        assertEquals(2, count("sim_original_bill") + count("sim_red_confirm_bill"));
    }

    @Test
    void withdrawalDeletesPendingInvoicesRedConfirmAndRelations() throws Exception {
        // Bill 1 is linked to pending invoice 11 and to red confirm bill R31, which is not
        // uploaded. Pending invoice 12 carries R31 as its infocode. All of these and both
        // relations must be deleted.
        seedBill("2", "2", ",\"sim_red_confirm_bill\": [{\"id\": 31, \"number\": \"R31\", \"uploadstatus\": \"0\"}]");
        MemoryStore.read("{\"sim_vatinvoice\": [{\"id\": 12, \"orgid\": 10, \"infocode\": \"R31\", \"issuestatus\": \"2\"}],"
                + "\"sim_bill_inv_relation\": [{\"id\": 22, \"sbillid\": 1, \"tbillid\": 31, \"ttable\": \"sim_red_confirm_bill\"}]}");
        assertEquals("1300", JSON.parseArray((String) withdraw("W1").getData()).getJSONObject(0).getString("errorCode"));
        assertEquals(0, count("sim_original_bill") + count("sim_vatinvoice") + count("sim_red_confirm_bill") + count("sim_bill_inv_relation"));
    }

    @Test
    void aFailedWithdrawalIsRolledBack() throws Exception {
        // Withdrawing void bill 2 first also deletes red bill 1 of the same invoice, so bill 1's own
        // transaction fails after deleting its pending invoice, which must come back.
        seedBill("2", "2", ",\"sim_original_bill\": [{\"id\": 2, \"billno\": \"W2\", \"orgid\": 10, \"billsource\": \"2\","
                + " \"billsourcetype\": \"C\", \"confirmstate\": \"0\", \"invoicecode\": \"K\", \"invoiceno\": \"N\"}]");
        MemoryStore.read("{\"sim_original_bill\": [{\"id\": 1, \"billno\": \"W1\", \"orgid\": 10, \"billsource\": \"2\","
                + " \"billsourcetype\": \"B\", \"confirmstate\": \"1\", \"blueinvoicecode\": \"K\", \"blueinvoiceno\": \"N\"}]}");
        // The entries follow the order of the serial numbers sent, W2 then W1.
        JSONArray bills = JSON.parseArray((String) withdraw("W2", "W1").getData());
        assertEquals("1300", bills.getJSONObject(0).getString("errorCode"));
        assertEquals("0000", bills.getJSONObject(1).getString("errorCode"));
        assertEquals(1, count("sim_vatinvoice"));
    }
}
