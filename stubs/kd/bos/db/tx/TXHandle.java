// Stand-in for the host platform's transaction handle (see TX).
package kd.bos.db.tx;

import kd.bos.orm.EntityStore;

public class TXHandle implements AutoCloseable {

    private final TXHandle root;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle root) {
        this.root = root == null ? this : root;
        this.snapshot = root == null ? EntityStore.get().snapshot() : null;
    }

    TXHandle root() {
        return root;
    }

    public void markRollback() {
        root.rollback = true;
    }

    public void commit() {
        // writes are kept as they are made; closing without a rollback mark keeps them
    }

    @Override
    public void close() {
        TX.OPEN.get().remove(this);
        if (root == this && rollback) {
            EntityStore.get().restore(snapshot);
        }
    }
}
