// Stand-in for the host platform: a query condition, evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(DynamicObject obj) {
        boolean result = matches(values(obj, property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    /** The values a path names: a field, a ref's field ("orgid.number") or any entry row's field. */
    private static List<Object> values(DynamicObject obj, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = obj.get(path);
            return Collections.singletonList(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        Object head = obj.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        List<Object> out = new ArrayList<>();
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                out.addAll(values(row, rest));
            }
        } else if (head instanceof DynamicObject) {
            out.addAll(values((DynamicObject) head, rest));
        } else {
            out.add(null);
        }
        return out;
    }

    private boolean matches(List<Object> actuals) {
        for (Object actual : actuals) {
            if (matchOne(actual)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchOne(Object actual) {
        switch (cp) {
            case "is null":
            case "is not null":
                boolean isNull = actual == null || "".equals(actual);
                return "is null".equals(cp) == isNull;
            case "in":
            case "not in":
                for (Object v : list(value)) {
                    if (compare(actual, v) == 0) {
                        return "in".equals(cp);
                    }
                }
                return !"in".equals(cp);
            case "like":
            case "not like":
                String regex = String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return (actual != null && String.valueOf(actual).matches(regex)) == "like".equals(cp);
            case "=": return compare(actual, value) == 0;
            case "!=":
            case "<>": return compare(actual, value) != 0;
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            default: throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static Collection<?> list(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(v);
    }

    /** Numbers compare numerically, dates by time, booleans as 1/0, the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            a = a instanceof Date ? a : DynamicObject.parseDate(a.toString());
            b = b instanceof Date ? b : DynamicObject.parseDate(b.toString());
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? "1" : "0";
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.append(')').toString();
    }
}
