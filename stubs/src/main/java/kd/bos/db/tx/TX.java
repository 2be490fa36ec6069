package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's transaction scopes (stubs/), one stack a thread.
 */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        TXHandle handle = new TXHandle(null);
        SCOPES.get().push(handle);
        return handle;
    }

    /** Joins the open scope, or opens one. */
    public static TXHandle required(String name) {
        TXHandle scope = current();
        return scope == null ? requiresNew(name) : new TXHandle(scope);
    }

    public static TXHandle current() {
        return SCOPES.get().peek();
    }

    static void end(TXHandle scope) {
        SCOPES.get().remove(scope);
    }
}
