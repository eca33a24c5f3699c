// Stand-in for the host platform: a data entity whose fields follow metadata/<entity>.json.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, DynamicObject> refs = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            FieldProp f = (FieldProp) p;
            values.put(f.getName(), initial(f));
        }
    }

    private Object initial(FieldProp f) {
        switch (f.getType()) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "long": return 0L;
            case "int": return 0;
            case "entry": return new DynamicObjectCollection(f.getItemType());
            default: return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return type.field(name) != null;
    }

    private String key(String name) {
        FieldProp f = type.field(name);
        return f == null ? name : f.getName();
    }

    public Object get(String name) {
        FieldProp f = type.field(name);
        if (f == null && name.endsWith("_id")) {
            FieldProp ref = type.field(name.substring(0, name.length() - 3));
            if (ref != null && ref.getRefEntity() != null) {
                return values.get(ref.getName());
            }
        }
        // A name the type does not define just reads back what set stored under it, or null,
        // whereas the platform throws for a property the entity does not have.
        if (f == null) {
            return values.get(name);
        }
        if (f.getRefEntity() != null) {
            return ref(f);
        }
        return values.get(f.getName());
    }

    private DynamicObject ref(FieldProp f) {
        DynamicObject cached = refs.get(f.getName());
        if (cached != null) {
            return cached;
        }
        Object pk = values.get(f.getName());
        if (pk == null || "0".equals(String.valueOf(pk)) || "".equals(pk)) {
            return null;
        }
        DynamicObject found = MemoryStore.find(f.getRefEntity(), pk);
        if (found != null) {
            refs.put(f.getName(), found);
        }
        return found;
    }

    public void set(String name, Object value) {
        FieldProp f = type.field(name);
        // An unknown name is stored here as given, whereas the platform throws when asked to set a
        // property the entity lacks.
        if (f == null) {
            values.put(name, value);
            return;
        }
        refs.remove(f.getName());
        if (f.getRefEntity() != null && value instanceof DynamicObject) {
            refs.put(f.getName(), (DynamicObject) value);
            value = ((DynamicObject) value).getPkValue();
        }
        values.put(f.getName(), convert(f.getType(), value));
    }

    static Object convert(String type, Object v) {
        if (v == null) {
            return null;
        }
        String s = v instanceof Date ? null : String.valueOf(v).trim();
        switch (type) {
            case "text":
                return v instanceof Date ? format((Date) v) : (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
            case "decimal":
                return v instanceof BigDecimal ? v : (s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s));
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : (s.isEmpty() ? 0L : new BigDecimal(s).longValue());
            case "int":
                return v instanceof Number ? ((Number) v).intValue() : (s.isEmpty() ? 0 : new BigDecimal(s).intValue());
            case "boolean":
                return v instanceof Boolean ? v : ("1".equals(s) || "true".equalsIgnoreCase(s));
            case "date":
                if (v instanceof Date || v instanceof Number) {
                    return v instanceof Date ? v : new Date(((Number) v).longValue());
                }
                try {
                    return parseDate(s);
                } catch (IllegalArgumentException e) {
                    return null; // an unreadable date is left empty, as the platform's date field does
                }
            default:
                if (type.startsWith("ref:") && v instanceof String && ((String) v).matches("-?\\d+")) {
                    return Long.valueOf((String) v);
                }
                return v instanceof Integer ? Long.valueOf((Integer) v) : v;
        }
    }

    public static Date parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    public static String format(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof Date ? format((Date) v) : (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : (BigDecimal) convert("decimal", v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : (Long) convert("long", v);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) convert("int", v);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) convert("boolean", v);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v == null ? null : (Date) convert("date", v);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (v == null) {
            v = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** Plain values, refs as primary keys, entries as arrays, dates as text. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        values.forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(row.toJson());
                }
                json.put(k, rows);
            } else if (v instanceof DynamicObject) {
                json.put(k, ((DynamicObject) v).getPkValue());
            } else {
                json.put(k, v instanceof Date ? format((Date) v) : v);
            }
        });
        return json;
    }

    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (String k : json.keySet()) {
            Object v = json.get(k);
            FieldProp f = type.field(k);
            if (f != null && "entry".equals(f.getType())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(k);
                for (Object row : (JSONArray) v) {
                    rows.add(fromJson(f.getItemType(), (JSONObject) row));
                }
            } else {
                obj.set(k, v);
            }
        }
        return obj;
    }

    @Override
    public String toString() {
        return type.getName() + toJson();
    }
}
