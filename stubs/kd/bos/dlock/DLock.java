// Stand-in for the host platform: a named lock shared by all callers in this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key set; timed tryLock polls every 20 ms; unlock frees only what this instance
 * took.
 */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public boolean tryLock() {
        mine = mine || HELD.add(key);
        return mine;
    }

    public boolean tryLock(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!tryLock() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return mine;
    }

    public void unlock() {
        if (mine) {
            HELD.remove(key);
            mine = false;
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
