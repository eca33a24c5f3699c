/*
 * mergeBill walks the request's bills in order and keeps one copy per header key in an
 * insertion-ordered map: the first bill of a key is copied, and later ones add their rows, amounts
 * and remark to that copy. Bills that may not merge, or every bill when bill merging is off, get a
 * key of their own. Once all bills are in, each copy optionally has its normal lines merged, takes
 * the request's jqbh and is renumbered. copyFields and dec are shared with BillSplitHelper.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;

/**
 * Merges application bills into copies: bills whose invoice header agrees share one copy (only
 * positive bills of no special type), and normal lines (rowtype 0) with the same goods, revenue
 * code and tax rate, plus specification, unit and price as the bill's merge rule asks, become one
 * line. Discount pairs stay as they are.
 */
public class BillMergeHelper {
    static final String ITEM = "sim_original_bill_item";
    /**
     * Header fields that must all agree for two bills to share a copy; the key joins their values
     * with '|', with references given by primary key.
     */
    private static final String[] HEAD_KEYS = {"orgid", "salertaxno", "buyername", "buyertaxno", "invoicetype",
        "hsbz", "jqbh", "showbuyerbank", "showsalerbank"};

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        Map<String, DynamicObject> merged = new LinkedHashMap<>();
        Map<String, List<String>> billNoMap = new HashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // merged grows by one with every new key, and header keys always end in '|', so each
            // '#n' key is new and such a bill always gets a copy of its own.
            String key = request.isMergeBill() && isMergeable(bill) ? headKey(bill) : "#" + merged.size();
            DynamicObject target = merged.get(key);
            if (target == null) {
                target = new DynamicObject(bill.getDataEntityType());
                // The copy takes the first bill's header and rows but not its id, so it is saved
                // as a new record; later bills only add rows, sums and remark.
                copyFields(bill, target);
                merged.put(key, target);
            } else {
                for (DynamicObject row : bill.getDynamicObjectCollection(ITEM)) {
                    copyFields(row, target.getDynamicObjectCollection(ITEM).addNew());
                }
                for (String f : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
                    target.set(f, dec(target, f).add(dec(bill, f)));
                }
                String remark = bill.getString("invoiceremark");
                // The remark is appended only when the copy's remark does not already contain it
                // as text, so 'A B' plus 'B' stays 'A B'.
                if (StringUtils.isNotBlank(remark) && !StringUtils.trimToEmpty(target.getString("invoiceremark")).contains(remark)) {
                    target.set("invoiceremark", StringUtils.trimToEmpty(target.getString("invoiceremark")) + " " + remark);
                }
            }
            // Keyed by the copy's bill number, which is the first bill's, and listing every source
            // bill including that first one: bills 001 and 002 merged give 001 -> [001, 002].
            billNoMap.computeIfAbsent(target.getString("billno"), k -> new ArrayList<>()).add(bill.getString("billno"));
        }
        for (DynamicObject target : merged.values()) {
            if (request.isMergeBillDetail()) {
                // Line merging runs only after every bill has been added, so equal lines from
                // different bills are combined as well.
                mergeDetail(target);
            }
            if (StringUtils.isNotBlank(request.getJqbh())) {
                target.set("jqbh", request.getJqbh());
            }
            DynamicObjectCollection rows = target.getDynamicObjectCollection(ITEM);
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
            target.set("itemcount", rows.size());
        }
        return new MergeResponseDTO(new ArrayList<>(merged.values()), billNoMap);
    }

    private static boolean isMergeable(DynamicObject bill) {
        String specialType = bill.getString("specialtype");
        // A zero total is still mergeable; only a negative total, or a special type other than
        // blank or '00', keeps a bill apart.
        return (StringUtils.isBlank(specialType) || "00".equals(specialType)) && dec(bill, "totalamount").signum() >= 0;
    }

    private static String headKey(DynamicObject bill) {
        StringBuilder key = new StringBuilder();
        for (String f : HEAD_KEYS) {
            Object v = bill.get(f);
            key.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append('|');
        }
        return key.toString();
    }

    private static void mergeDetail(DynamicObject bill) {
        DynamicObject rule = mergeRule(bill);
        boolean sameSpec = rule == null || rule.getBoolean("samespec");
        boolean sameUnit = rule == null || rule.getBoolean("sameunit");
        boolean samePrice = rule == null || rule.getBoolean("sameprice");
        boolean hs = bill.getInt("hsbz") == 1;
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(ITEM);
        List<DynamicObject> out = new ArrayList<>(rows.size());
        Map<String, DynamicObject> firstRows = new HashMap<>();
        for (DynamicObject row : rows) {
            if (row.getInt("rowtype") != 0) {
                out.add(row);
                continue;
            }
            // Tax rate and price lose trailing zeros so that 0.13 and 0.130 match; a field the
            // rule switches off adds an empty part and no longer separates lines.
            String key = String.join("|", row.getString("goodsname"), row.getString("goodscode"),
                dec(row, "taxrate").stripTrailingZeros().toPlainString(), sameSpec ? row.getString("specification") : "",
                sameUnit ? row.getString("unit") : "", samePrice ? dec(row, "unitprice").stripTrailingZeros().toPlainString() : "");
            DynamicObject first = firstRows.get(key);
            if (first == null) {
                firstRows.put(key, row);
                out.add(row);
                continue;
            }
            // A later row with the same key is folded into the first row of that key and is not
            // added to out.
            for (String f : new String[]{"amount", "tax", "taxamount"}) {
                first.set(f, dec(first, f).add(dec(row, f)));
            }
            BigDecimal num = dec(first, "num").add(dec(row, "num"));
            first.set("num", num);
            // When price is not part of the key, it is recomputed from the summed quantity and
            // amount (plus tax when hsbz is 1): 100 for 10 plus 60 for 4 gives 160 / 14 =
            // 11.42857143; with a zero total quantity the first row's price stays.
            if (!samePrice && num.signum() != 0) {
                BigDecimal base = hs ? dec(first, "amount").add(dec(first, "tax")) : dec(first, "amount");
                first.set("unitprice", base.divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
        // Lines that cancel out to nothing are dropped.
        out.removeIf(r -> r.getInt("rowtype") == 0 && dec(r, "amount").signum() == 0 && dec(r, "tax").signum() == 0);
        // The entry is cleared and refilled so it holds exactly the kept rows in out's order.
        rows.clear();
        rows.addAll(out);
    }

    /** The merge rule set on the bill, either as the rule object or as its id. */
    static DynamicObject mergeRule(DynamicObject bill) {
        Object rule = bill.get("mergerule");
        if (rule instanceof DynamicObject || rule == null) {
            return (DynamicObject) rule;
        }
        String id = rule.toString();
        // Any other value is read as an id: only all-digit text is loaded, and anything else, or
        // an id that finds no rule, yields null and so the strictest merge.
        return StringUtils.isBlank(id) || !id.matches("\\d+") ? null : BusinessDataServiceHelper.loadSingle(
            "bdm_merge_rule_strategy", "samespec,sameunit,sameprice", new QFilter("id", "=", Long.parseLong(id)).toArray());
    }

    /** Null or blank read as zero. */
    static BigDecimal dec(DynamicObject obj, String field) {
        Object v = obj.get(field);
        return v == null || StringUtils.isBlank(v.toString()) ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /**
     * Copies every field of to's type that from also has (references as their ids, entries row by
     * row), except the id, so the copy is saved as a new record.
     */
    static void copyFields(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : to.getDataEntityType().getProperties()) {
            String name = property.getName();
            if ("id".equals(name) || !from.containsProperty(name)) {
                continue;
            }
            Object target = to.get(name);
            Object value = from.get(name);
            // Entry rows are appended as new rows and copied recursively, so their ids are skipped
            // too; a source value that is not a collection is ignored for an entry field.
            if (target instanceof DynamicObjectCollection) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copyFields(row, ((DynamicObjectCollection) target).addNew());
                    }
                }
            } else if (value != null && !(value instanceof DynamicObjectCollection)) {
                // Null values are skipped, leaving the target's current value.
                to.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }
}
