package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;

import org.apache.commons.lang3.StringUtils;

/** Red confirm bills (sim_red_confirm_bill) of all-electric red flushes. */
public final class RedConfirmBillHelper {
    /** source of confirm bills created from a pushed application bill. */
    private static final String SOURCE_BILL_PUSH = "1";

    private RedConfirmBillHelper() {
    }

    /**
     * Creates and saves a not-uploaded confirm bill against the blue invoice for the application
     * bill's amounts; uuid becomes its number until the tax platform assigns one.
     */
    public static DynamicObject createRedConfirmByBlue(BillVo billVo, String uuid, DynamicObject blueInvoice, Boolean isPartRed) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        redConfirm.set("number", uuid);
        redConfirm.set("govuuid", uuid);
        redConfirm.set("billno", billVo.getBillNo());
        redConfirm.set("org", blueInvoice.get("orgid"));
        for (String field : new String[]{"salertaxno", "salername", "buyertaxno", "buyername"}) {
            redConfirm.set(field, blueInvoice.get(field));
        }
        redConfirm.set("originalinvoicecode", blueInvoice.getString("invoicecode"));
        redConfirm.set("originalinvoiceno", blueInvoice.getString("invoiceno"));
        redConfirm.set("originalinvoicetype", blueInvoice.getString("invoicetype"));
        redConfirm.set("originalissuetime", blueInvoice.getDate("issuetime"));
        BigDecimal amount = billVo.getTotalAmount();
        BigDecimal tax = billVo.getTotalTaxAmount() == null ? BigDecimal.ZERO : billVo.getTotalTaxAmount();
        redConfirm.set("invoiceamount", amount);
        redConfirm.set("totaltax", tax);
        redConfirm.set("totalamount", amount == null ? null : amount.add(tax));
        redConfirm.set("redreason", billVo.getRedReason());
        redConfirm.set("applicant", "0");
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("issuestatus", IssueStatusEnum.none.getCode());
        redConfirm.set("source", SOURCE_BILL_PUSH);
        redConfirm.set("ispartred", Boolean.TRUE.equals(isPartRed));
        SaveServiceHelper.save(new DynamicObject[]{redConfirm});
        return redConfirm;
    }

    /** The pending invoice issued from this confirm bill (infocode = its number, same seller), or null. */
    public static DynamicObject getInvoiceFromRedConfirm(DynamicObject redConfirm) {
        QFilter filter = new QFilter("infocode", "=", redConfirm.getString("number"));
        String salerTaxNo = redConfirm.getString("salertaxno");
        if (StringUtils.isNotBlank(salerTaxNo)) {
            filter.and("salertaxno", "=", salerTaxNo);
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id,infocode,issuestatus", filter.toArray());
    }
}
