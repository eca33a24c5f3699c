package kd.imc.sim.common.helper;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import kd.bos.orm.query.QFilter;

/**
 * billstatus of lettered-status tables: status "0" saved "A", "1" submitted "B", "2" audited "C",
 * "3" cancelled "D".
 */
public final class BillHelper {
    private static final ImmutableSet<String> LETTER_STATUS_TABLES = ImmutableSet.of("sim_original_bill", "sim_bill_add_invoice");
    private static final ImmutableMap<String, String> LETTERS = ImmutableMap.of("0", "A", "1", "B", "2", "C", "3", "D");
    private static final String CANCEL = "D";

    private BillHelper() {
    }

    /** billstatus value for the status in that table; the status itself for other tables. */
    public static String getBillStatusByTableName(String tableName, String status) {
        return LETTER_STATUS_TABLES.contains(tableName) ? LETTERS.getOrDefault(status, status) : status;
    }

    public static QFilter notCancelFilter() {
        return new QFilter("billstatus", "!=", CANCEL);
    }
}
