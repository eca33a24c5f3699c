/*
 * Sends an issued invoice's result back to the system named in the invoice's systemsource. The
 * result object is serialised with a fixed date format, parsed back into a JSONObject and handed
 * to FrontSystem under "openInvoiceStatus". A refusal is logged as a warning and returned as
 * false, not thrown.
 */
package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.openapi.InvoiceVo;
import kd.imc.stub.frontsystem.FrontSystem;

/**
 * 向前置系统（账单的来源系统）回传数据
 */
public class ExternalSystemDataHandler {
    private static final Log LOGGER = LogFactory.getLog(ExternalSystemDataHandler.class);

    /**
     * 通知来源系统发票已开具
     * @param invoiceObject 发票，systemsource 为要通知的系统
     * @param invoiceVo 发票结果
     * @return 前置系统是否接收
     */
    public boolean dealUpdateOpenInvoiceStatus(DynamicObject invoiceObject, InvoiceVo invoiceVo) {
        String systemCode = invoiceObject.getString("systemsource");
        // Dates reach the receiver as "yyyy-MM-dd HH:mm:ss" strings, because the object is written
        // to text before being parsed back.
        JSONObject data = JSON.parseObject(JSON.toJSONStringWithDateFormat(invoiceVo, "yyyy-MM-dd HH:mm:ss"));
        boolean received = FrontSystem.receive(systemCode, "openInvoiceStatus", data);
        // A refusal is logged with the system code and bill number, so one failed callback can be
        // traced later.
        if (!received) {
            LOGGER.warn("前置系统未接收开票结果:" + systemCode + "," + invoiceVo.getBillNo());
        }
        return received;
    }
}
