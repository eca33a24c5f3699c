/*
 * Merges the pending bills, splits each merged bill into invoices, and stores the invoices, the
 * bill-invoice relations and the zeroed bill surplus before any invoice goes to the tax platform.
 * The lists invoices and sources run in parallel: index i pairs an invoice with the merged bill it
 * was split from. The relations use that pairing through the merge's bill-number map, and send
 * uses it to read the blue invoice number. The surplus is zeroed whether or not the platform later
 * accepts an invoice. The platform's answers are written back to the invoices in one final update.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillSplitHelper;
import kd.imc.stub.taxplatform.TaxPlatform;

/** Issues invoices for application bills through the tax platform. */
public class IssueInvoiceControlHelper {
    /**
     * Used only to log refusals in send.
     */
    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceControlHelper.class);

    /**
     * Bills with an amount left are merged (whole bills and their lines when merge is set), split
     * by their split rule into "sim_vatinvoice" records saved with issuesource, linked to their
     * bills in "sim_bill_inv_relation", and sent to the tax platform; the bills' remaining amount
     * and tax drop to zero. A refused invoice stays failed with its message, and throws when
     * manual is set.
     */
    public static void issueInvoice(DynamicObject[] bills, Integer issueSource, boolean manual, boolean merge) {
        // pending keeps the input order, and billByNo finds a bill's primary key from its number;
        // if two bills share a number, the later one wins in the map.
        List<DynamicObject> pending = new ArrayList<>(bills.length);
        Map<String, DynamicObject> billByNo = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            BigDecimal surplus = bill.getBigDecimal("surplusamount");
            // Null and zero surplus are skipped, while a negative surplus passes, e.g. -100 has
            // signum -1.
            if (surplus != null && surplus.signum() != 0) {
                pending.add(bill);
                billByNo.put(bill.getString("billno"), bill);
            }
        }
        // With nothing pending, no merge, save or platform call happens.
        if (pending.isEmpty()) {
            return;
        }
        MergeResponseDTO merged = new BillMergeHelper().mergeBill(new MergeRequestDTO.Builder()
            .bills(pending.toArray(new DynamicObject[0])).mergeBill(merge).mergeBillDetail(merge).build());
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> sources = new ArrayList<>();
        for (DynamicObject mergedBill : merged.getBills()) {
            String ruleName = mergedBill.getString("splitrule");
            SplitRequestDTO request = new SplitRequestDTO();
            request.setBill(mergedBill);
            // A blank rule name gives a null rule object; otherwise the rule is loaded by name
            // with only its amount and line limits.
            request.setRuleObj(StringUtils.isBlank(ruleName) ? null : BusinessDataServiceHelper.loadSingle("bdm_inv_split_rule_strate",
                "limitamount,limitline", new QFilter("name", "=", ruleName).toArray()));
            request.setBillNoMap(merged.getBillNoMap());
            for (DynamicObject invoice : BillSplitHelper.splitBill(request, mergedBill.getString("jqbh")).getInvoices()) {
                invoice.set("issuesource", issueSource);
                invoice.set("issuestatus", IssueStatusEnum.issuing.getCode());
                invoices.add(invoice);
                // Keeps sources aligned with invoices, one merged bill per invoice.
                sources.add(mergedBill);
            }
        }
        // Invoices are saved first so their primary keys exist for the relations' tbillid.
        SaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        List<DynamicObject> relations = new ArrayList<>();
        for (int i = 0; i < invoices.size(); i++) {
            // Each original bill merged into the source gets one relation per invoice; e.g. bills
            // A and B merged and split into 2 invoices give 4 relations.
            for (String billNo : merged.getBillNoMap().get(sources.get(i).getString("billno"))) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                // Every number in the merge map must be a pending bill's number, or this lookup
                // finds no bill.
                relation.set("sbillid", billByNo.get(billNo).getPkValue());
                relation.set("sbillno", billNo);
                relation.set("stable", "sim_original_bill");
                relation.set("tbillid", invoices.get(i).getPkValue());
                relation.set("tbillno", invoices.get(i).getString("orderno"));
                relation.set("ttable", "sim_vatinvoice");
                relations.add(relation);
            }
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        for (DynamicObject bill : pending) {
            bill.set("surplusamount", BigDecimal.ZERO);
            bill.set("surplustax", BigDecimal.ZERO);
        }
        SaveServiceHelper.update(pending.toArray(new DynamicObject[0]));
        List<String> failures = new ArrayList<>();
        // A refusal does not stop the loop; every invoice is sent.
        for (int i = 0; i < invoices.size(); i++) {
            String failure = send(invoices.get(i), sources.get(i));
            if (failure != null) {
                failures.add(failure);
            }
        }
        // One update stores the issued and the refused invoices alike.
        SaveServiceHelper.update(invoices.toArray(new DynamicObject[0]));
        // Without manual, refusals are not thrown and remain only in issuestatus and issuemsg.
        if (manual && !failures.isEmpty()) {
            throw new KDBizException(String.join(";", failures));
        }
    }

    /** Sends one invoice and stores the answer on it; returns the refusal message, or null. */
    private static String send(DynamicObject invoice, DynamicObject bill) {
        JSONObject request = JSON.parseObject(SerializationUtils.toJsonString(invoice));
        request.put("allele", InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")));
        JSONObject answer = TaxPlatform.issue(request);
        // Any code other than "0000", a missing code included, counts as a refusal.
        if (!"0000".equals(answer.getString("code"))) {
            LOGGER.info("issue refused " + invoice.getString("orderno") + ": " + answer.getString("msg"));
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("issuemsg", answer.getString("msg"));
            // Gives "orderno:msg"; issueInvoice joins these with ";".
            return invoice.getString("orderno") + ":" + answer.getString("msg");
        }
        invoice.set("issuestatus", IssueStatusEnum.success.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("invoicecode", answer.getString("invoicecode"));
        invoice.set("invoiceno", answer.getString("invoiceno"));
        invoice.set("issuetime", answer.getString("issuetime"));
        // A blue invoice can be reversed in full; a red one uses up that much of its blue invoice.
        boolean red = invoice.getBigDecimal("invoiceamount").signum() < 0;
        // A zero amount counts as blue; e.g. a blue invoice of 1000 with tax 130 can be reversed
        // for 1000 and 130.
        invoice.set("remainredamount", red ? BigDecimal.ZERO : invoice.get("invoiceamount"));
        invoice.set("canredtaxamount", red ? BigDecimal.ZERO : invoice.get("totaltax"));
        String blueNo = bill.getString("blueinvoiceno");
        // Only a red invoice whose bill names a blue invoice number adjusts that blue invoice; a
        // blank blue code is trimmed to empty.
        if (red && StringUtils.isNotBlank(blueNo)) {
            DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "remainredamount,canredtaxamount",
                InvoiceUtils.getInvoiceFilter(StringUtils.trimToEmpty(bill.getString("blueinvoicecode")), blueNo).toArray());
            // If no blue invoice is found, nothing is reduced and the red invoice still counts as
            // issued.
            if (blue != null) {
                // The red amounts are negative, so adding them reduces the blue invoice; e.g.
                // 1000/130 with a red -300/-39 becomes 700/91.
                blue.set("remainredamount", blue.getBigDecimal("remainredamount").add(invoice.getBigDecimal("invoiceamount")));
                blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(invoice.getBigDecimal("totaltax")));
                // The blue invoice is saved at once, apart from the batch update of the invoices.
                SaveServiceHelper.update(blue);
            }
        }
        // Null tells issueInvoice the invoice was accepted.
        return null;
    }
}
