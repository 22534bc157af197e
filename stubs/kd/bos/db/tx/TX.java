// Stand-in for the host platform's transactions over the in-memory entity store: the outermost handle
// (and each requiresNew) keeps the store as it was, and restores it on close when rollback was marked.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {

    static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        Deque<TXHandle> open = OPEN.get();
        TXHandle handle = new TXHandle(open.isEmpty() ? null : open.peek().root());
        open.push(handle);
        return handle;
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle(null);
        OPEN.get().push(handle);
        return handle;
    }
}
