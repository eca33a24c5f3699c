// Stand-in for the host platform: unique ids.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long genGlobalLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genGlobalLongId();
        }
        return ids;
    }
}
