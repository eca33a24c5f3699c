// Stand-in for the host platform: source-to-target bill links, read from entity botp_link.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BFTrackerServiceHelper {
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        QFilter filter = new QFilter("sentity", "=", entity).and("sid", "in", Arrays.asList(ids));
        for (DynamicObject link : MemoryStore.query("botp_link", filter.toArray())) {
            targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tid"));
        }
        return targets;
    }
}
