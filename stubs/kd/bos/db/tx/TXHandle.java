// Stand-in for the host platform: one transaction; a rollback restores the store as it was at its start.
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TXHandle implements AutoCloseable {
    private final String snapshot = MemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            MemoryStore.restore(snapshot);
            rollback = false;
        }
    }
}
