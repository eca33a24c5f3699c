/*
 * Static date helpers: null-tolerant formatting, plus day and month shifts that share one
 * Calendar-based adder.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** Formats the date with the pattern; null for a null date. */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made per call, since that class is not thread-safe and must
        // not be shared.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add adjusts larger fields, e.g. one month after 31 January gives the last day
        // of February.
        calendar.add(field, amount);
        return calendar.getTime();
    }
}
