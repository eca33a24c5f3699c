// Stand-in for the host platform: entity metadata, read from classpath metadata/<entity>.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

/**
 * Reads classpath metadata/<entity>.json once per entity, caching the raw JSON and the built type;
 * each type and entry item type gets a long id field before the listed fields, and a missing file
 * throws IllegalArgumentException.
 */
public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> RAW = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::build);
    }

    /** The whole metadata file (forms keep their "controls" there). */
    public static JSONObject getMetadata(String entity) {
        return RAW.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    private static JSONObject read(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DynamicObjectType build(String entity) {
        JSONObject meta = getMetadata(entity);
        DynamicObjectType type = fields(entity, meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                FieldProp p = new FieldProp(entry, "entry");
                p.setItemType(fields(entry, entries.getJSONObject(entry)));
                type.getProperties().add(p);
            }
        }
        return type;
    }

    private static DynamicObjectType fields(String name, JSONObject fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        type.getProperties().add(new FieldProp("id", "long"));
        if (fields != null) {
            fields.forEach((k, v) -> type.getProperties().add(FieldProp.of(k, String.valueOf(v))));
        }
        return type;
    }
}
