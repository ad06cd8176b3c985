/*
 * Stand-in for the host platform's transaction: work queued with afterCommit (such as an
 * asynchronous write-back) runs once the operation's bills are saved, as the host runs it after
 * the commit. Outside an operation it runs at once.
 */
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public final class TX {

    private static List<Runnable> pending;

    private TX() {
    }

    public static synchronized void begin() {
        pending = new ArrayList<>();
    }

    public static void afterCommit(Runnable task) {
        synchronized (TX.class) {
            if (pending != null) {
                pending.add(task);
                return;
            }
        }
        task.run();
    }

    /** Ends the operation's transaction: the queued work runs; nothing is queued any more. */
    public static void commit() {
        List<Runnable> tasks;
        synchronized (TX.class) {
            tasks = pending == null ? new ArrayList<>() : pending;
            pending = null;
        }
        tasks.forEach(Runnable::run);
    }

    /** Ends the operation's transaction without running the queued work. */
    public static synchronized void rollback() {
        pending = null;
    }
}
