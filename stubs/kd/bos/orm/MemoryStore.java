// Stand-in for the host platform: the database, in memory, kept in the JSON file that the system
// property imc.data.file names (read at first use, written after every change).
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class MemoryStore {
    private static Map<String, Map<Long, JSONObject>> data = new LinkedHashMap<>();
    private static Path file;
    private static boolean opened;

    private MemoryStore() {
    }

    private static synchronized Map<String, Map<Long, JSONObject>> data() {
        if (!opened) {
            opened = true;
            String p = System.getProperty("imc.data.file");
            if (p != null) {
                open(Paths.get(p));
            }
        }
        return data;
    }

    /** Empties the store and detaches it from any file. */
    public static synchronized void reset() {
        data = new LinkedHashMap<>();
        file = null;
        opened = true;
    }

    /** Keeps the store in this file: reads it when present, writes it after every change. */
    public static synchronized void open(Path path) {
        reset();
        file = path;
        if (Files.exists(path)) {
            try {
                read(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** Adds the rows of a JSON object {entity: [rows]}; rows keep their ids. */
    public static synchronized void read(String json) {
        JSONObject all = JSON.parseObject(json);
        for (String entity : all.keySet()) {
            for (Object row : all.getJSONArray(entity)) {
                save(DynamicObject.fromJson(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row));
            }
        }
    }

    private static Map<Long, JSONObject> table(String entity) {
        return data().computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        JSONObject row = table(entity).get(toId(pk));
        return row == null ? null : DynamicObject.fromJson(EntityMetadataCache.getDataEntityType(entity), row);
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (JSONObject row : table(entity).values()) {
            DynamicObject obj = DynamicObject.fromJson(EntityMetadataCache.getDataEntityType(entity), row);
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                ok = ok && (f == null || f.test(obj));
            }
            if (ok) {
                result.add(obj);
            }
        }
        return result;
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        table(obj.getDataEntityType().getName()).put(toId(obj.getPkValue()), obj.toJson());
        flush();
    }

    private static void assignIds(DynamicObject obj) {
        if (toId(obj.getPkValue()) == 0L) {
            obj.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (Object p : obj.getDataEntityType().getProperties()) {
            kd.bos.entity.property.FieldProp f = (kd.bos.entity.property.FieldProp) p;
            if ("entry".equals(f.getType())) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(f.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        boolean removed = table(entity).remove(toId(pk)) != null;
        flush();
        return removed;
    }

    public static long toId(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk == null || "".equals(pk) ? 0L : Long.parseLong(String.valueOf(pk));
    }

    /** A deep copy of all rows, for rolling a transaction back. */
    public static synchronized String snapshot() {
        return JSON.toJSONString(data());
    }

    public static synchronized void restore(String snapshot) {
        Map<String, Map<Long, JSONObject>> copy = new LinkedHashMap<>();
        JSONObject all = JSON.parseObject(snapshot);
        for (String entity : all.keySet()) {
            Map<Long, JSONObject> rows = new LinkedHashMap<>();
            all.getJSONObject(entity).forEach((id, row) -> rows.put(Long.valueOf(id), (JSONObject) row));
            copy.put(entity, rows);
        }
        data = copy;
        flush();
    }

    private static void flush() {
        if (file == null) {
            return;
        }
        JSONObject out = new JSONObject(new LinkedHashMap<>());
        data.forEach((entity, rows) -> out.put(entity, new JSONArray(new ArrayList<>(rows.values()))));
        try {
            Files.write(file, JSON.toJSONString(out, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
