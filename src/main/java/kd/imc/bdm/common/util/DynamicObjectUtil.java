/*
 * Bridges plain Java beans and platform DynamicObjects: bean2DynamicObject walks a bean's class
 * hierarchy by reflection and writes matching fields, using checkDynamicObjectHasField to skip
 * names the entity type lacks, while getDynamicObjectLongValue turns a reference, number or text
 * into a long id.
 */
package kd.imc.bdm.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.annotation.BeanFieldAnnotation;

import org.apache.commons.lang3.StringUtils;

public final class DynamicObjectUtil {
    private DynamicObjectUtil() {
    }

    /**
     * Copies the bean's non-null fields onto obj: the target property is the field's
     * BeanFieldAnnotation value or its lower-cased name; fields without such a property are skipped.
     * A collection field filling an entry replaces the entry rows, one row per element (recursively).
     */
    public static DynamicObject bean2DynamicObject(Object bean, DynamicObject obj) {
        if (bean == null) {
            return obj;
        }
        // Walks up to but not including Object, so inherited fields are copied too; a subclass
        // field is visited first, and a non-null superclass field mapped to the same property
        // overwrites it.
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                BeanFieldAnnotation mapping = field.getAnnotation(BeanFieldAnnotation.class);
                // Without the annotation the name is lower-cased in the root locale, e.g. field
                // taxNo maps to property taxno.
                String name = mapping != null ? mapping.value() : field.getName().toLowerCase(Locale.ROOT);
                if (!checkDynamicObjectHasField(obj, name)) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(bean);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // Reflection failures become a KDBizException that carries only the message.
                    throw new KDBizException(e.getMessage());
                }
                if (value == null) {
                    continue;
                }
                Object current = obj.get(name);
                if (current instanceof DynamicObjectCollection) {
                    // A non-collection value for an entry property is ignored rather than set.
                    if (value instanceof Collection) {
                        DynamicObjectCollection rows = (DynamicObjectCollection) current;
                        // Existing rows are cleared first, so an empty collection leaves the entry
                        // empty.
                        rows.clear();
                        for (Object item : (Collection<?>) value) {
                            bean2DynamicObject(item, rows.addNew());
                        }
                    }
                } else {
                    obj.set(name, value);
                }
            }
        }
        return obj;
    }

    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        // Looks the name up in the property map of the object's entity type; a null object or
        // blank name is simply false.
        return obj != null && StringUtils.isNotBlank(field) && obj.getDataEntityType().getProperties().containsKey(field);
    }

    /** Primary key of a DynamicObject, or the value of a Number/String; 0 for null or blank. */
    public static long getDynamicObjectLongValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtils.isBlank(value.toString())) {
            return 0L;
        }
        // Text is trimmed and then parsed, and non-numeric text throws NumberFormatException; a
        // Number is truncated by longValue, e.g. 3.9 gives 3.
        return Long.parseLong(value.toString().trim());
    }
}
