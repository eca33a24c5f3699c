// Stand-in for the host platform: JSON serialisation (data entities as maps of their values).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.ValueFilter;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Data entities, top-level or nested, are written as their toJson maps; fromJsonString is plain
 * fastjson parsing.
 */
public class SerializationUtils {
    private static final ValueFilter ENTITIES = (obj, name, value) ->
            value instanceof DynamicObject ? ((DynamicObject) value).toJson() : value;

    public static String toJsonString(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).toJson();
        } else if (obj instanceof java.util.Collection) {
            obj = ((java.util.Collection<?>) obj).stream()
                    .map(e -> e instanceof DynamicObject ? ((DynamicObject) e).toJson() : e).collect(java.util.stream.Collectors.toList());
        }
        return JSON.toJSONString(obj, new SerializeFilter[]{ENTITIES});
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
