package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static kd.imc.sim.formplugin.openapi.service.impl.bill.BillPushServiceImplTest.example;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
    void pushBills() throws Exception {
        MemoryStore.reset();
        MemoryStore.read(example("base-data.json").toJSONString());
        assertTrue(HostRunner.callApi("push", example("push.json")).getSuccess());
    }

    @Test
    void previewStoresOneRecordPerBillUnderOneLink() throws Exception {
        ApiResult result = HostRunner.callApi("preview", example("preview.json"));
        assertTrue(result.getSuccess(), result.getMessage());
        List<DynamicObject> records = MemoryStore.query("sim_invoice_preview_data", new QFilter[0]);
        assertEquals(2, records.size());
        String key = records.get(0).getString("originbillseq");
        assertTrue(JSON.parseObject((String) result.getData()).getString("previewUrl").endsWith("key=" + key));
        assertEquals(key, records.get(1).getString("originbillseq"));
        assertEquals(0, new java.math.BigDecimal("2790").compareTo(
                records.get(0).getBigDecimal("totalamount").add(records.get(1).getBigDecimal("totalamount"))));
    }

    @Test
    void previewChecksFailWithTheirCodes() throws Exception {
        assertEquals("1001", HostRunner.callApi("preview", example("preview-unknown.json")).getErrorCode());
        JSONObject request = example("preview.json");
        request.getJSONObject("data").put("orgCode", "NOSUCH");
        assertEquals("1001", HostRunner.callApi("preview", request).getErrorCode());
        assertTrue(MemoryStore.query("sim_invoice_preview_data", new QFilter[0]).isEmpty());
    }
}
