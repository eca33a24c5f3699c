/*
 * splitBill first turns the bill's rows into units: a normal line together with the rowtype 1
 * lines after it, or each piece cut from a line above the amount cap. Units are then packed in
 * order into groups, a new group starting whenever the next unit would pass either cap. Each group
 * becomes one invoice that copies the bill header through BillMergeHelper.copyFields and sums its
 * own amount, tax and total from its rows.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import static kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper.ITEM;
import static kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper.dec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;

/**
 * Turns one bill into "sim_vatinvoice" objects. The split rule caps the amount without tax
 * (limitamount) and the line count (limitline) of one invoice, 0 meaning no cap; a normal line
 * above the amount cap is cut into pieces whose amount, tax and quantity add up to the line's.
 * A discounted line keeps its discount line on the same invoice.
 */
public class BillSplitHelper {

    public static SplitResponseDTO splitBill(SplitRequestDTO request, String jqbh) {
        DynamicObject bill = request.getBill();
        DynamicObject rule = request.getRuleObj();
        // No rule, or a zero limit, means no amount cap; a negative limit counts by its size.
        BigDecimal limit = rule == null ? BigDecimal.ZERO : dec(rule, "limitamount").abs();
        int lineLimit = rule == null ? 0 : rule.getInt("limitline");
        List<List<DynamicObject>> units = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(ITEM)) {
            // A rowtype 1 line joins the unit before it, which after a cut line is the last piece;
            // as the very first row it forms a unit of its own.
            if (row.getInt("rowtype") == 1 && !units.isEmpty()) {
                units.get(units.size() - 1).add(row);
            } else if (row.getInt("rowtype") == 0 && limit.signum() > 0 && dec(row, "amount").abs().compareTo(limit) > 0) {
                for (DynamicObject piece : cut(row, limit)) {
                    units.add(new ArrayList<>(Collections.singletonList(piece)));
                }
            } else {
                units.add(new ArrayList<>(Collections.singletonList(row)));
            }
        }
        List<List<DynamicObject>> groups = new ArrayList<>();
        List<DynamicObject> current = new ArrayList<>();
        BigDecimal currentAmount = BigDecimal.ZERO;
        for (List<DynamicObject> unit : units) {
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject row : unit) {
                amount = amount.add(dec(row, "amount"));
            }
            // Fires when a unit's summed amount passes the cap, for example a line at the cap plus
            // a rowtype 1 line of the same sign; cut pieces on their own never do.
            if (limit.signum() > 0 && amount.abs().compareTo(limit) > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的折扣明细金额超过拆分限额，无法拆分", "BillSplitHelper_0", "imc-sim-formplugin"), bill.getString("billno")));
            }
            // The cap applies to the absolute running sum, so negative lines offset positive ones;
            // with cap 1000, 700 so far and a unit of 400, the sum 1100 starts a new invoice.
            boolean overAmount = limit.signum() > 0 && currentAmount.add(amount).abs().compareTo(limit) > 0;
            boolean overLines = lineLimit > 0 && current.size() + unit.size() > lineLimit;
            // An empty group is never closed, so a unit with more lines than the line cap still
            // gets one invoice to itself.
            if (!current.isEmpty() && (overAmount || overLines)) {
                groups.add(current);
                current = new ArrayList<>();
                currentAmount = BigDecimal.ZERO;
            }
            current.addAll(unit);
            currentAmount = currentAmount.add(amount);
        }
        if (!current.isEmpty()) {
            groups.add(current);
        }
        String billNo = bill.getString("billno");
        // After a merge, batchbelong lists all of the source bill numbers; otherwise it holds just
        // this bill's number.
        List<String> sourceNos = request.getBillNoMap() == null ? null : request.getBillNoMap().get(billNo);
        SplitResponseDTO response = new SplitResponseDTO();
        for (List<DynamicObject> group : groups) {
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            BillMergeHelper.copyFields(bill, invoice);
            invoice.set("remark", bill.getString("invoiceremark"));
            invoice.set("jqbh", StringUtils.isBlank(jqbh) ? bill.getString("jqbh") : jqbh);
            invoice.set("batchbelong", sourceNos == null ? billNo : String.join(",", sourceNos));
            // Each invoice gets its own global id as order number, so the split invoices of one
            // bill differ.
            invoice.set("orderno", String.valueOf(DBServiceHelper.genGlobalLongId()));
            DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject row : group) {
                DynamicObject item = items.addNew();
                BillMergeHelper.copyFields(row, item);
                // seq is 1-based because size is read after addNew.
                item.set("seq", items.size());
                amount = amount.add(dec(row, "amount"));
                tax = tax.add(dec(row, "tax"));
            }
            invoice.set("invoiceamount", amount);
            invoice.set("totaltax", tax);
            invoice.set("totalamount", amount.add(tax));
            // A zero net amount counts as positive.
            invoice.set("billproperties", amount.signum() < 0 ? "-1" : "1");
            response.getInvoices().add(invoice);
        }
        return response;
    }

    /** Cuts a line into pieces of at most limit; the last piece takes what is left of each value. */
    private static List<DynamicObject> cut(DynamicObject row, BigDecimal limit) {
        BigDecimal amount = dec(row, "amount");
        BigDecimal tax = dec(row, "tax");
        BigDecimal num = dec(row, "num");
        BigDecimal step = amount.signum() < 0 ? limit.negate() : limit;
        List<DynamicObject> pieces = new ArrayList<>();
        BigDecimal leftAmount = amount;
        BigDecimal leftTax = tax;
        BigDecimal leftNum = num;
        while (leftAmount.signum() != 0) {
            BigDecimal pieceAmount = leftAmount.abs().compareTo(limit) > 0 ? step : leftAmount;
            boolean last = pieceAmount.compareTo(leftAmount) == 0;
            // Shares are taken of the original amount, not of the remainder, so every full piece
            // gets the same tax and quantity.
            BigDecimal ratio = pieceAmount.divide(amount, 20, RoundingMode.HALF_UP);
            // Non-last pieces round tax to cents and the last takes what is left, so the pieces
            // add up exactly: amount 2500, tax 325 and cap 1000 give 1000/130, 1000/130 and
            // 500/65.
            BigDecimal pieceTax = last ? leftTax : tax.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            // Quantity works the same way at 8 places: a quantity of 3 in the example above gives
            // 1.2, 1.2 and 0.6.
            BigDecimal pieceNum = last ? leftNum : num.multiply(ratio).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros();
            DynamicObject piece = new DynamicObject(row.getDataEntityType());
            BillMergeHelper.copyFields(row, piece);
            piece.set("amount", pieceAmount);
            piece.set("tax", pieceTax);
            piece.set("taxamount", pieceAmount.add(pieceTax));
            // A line without a quantity keeps its copied quantity value in every piece.
            if (num.signum() != 0) {
                piece.set("num", pieceNum);
            }
            pieces.add(piece);
            leftAmount = leftAmount.subtract(pieceAmount);
            leftTax = leftTax.subtract(pieceTax);
            leftNum = leftNum.subtract(pieceNum);
        }
        return pieces;
    }
}
