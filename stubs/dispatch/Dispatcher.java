// Stand-in: the listener queue of com.google.android.gms.tasks.Task (zzr), R8-merged (kind 2).
package dispatch;

import app.vpn.Task;

import java.util.ArrayDeque;

import tasks.ListenerWrapper;

public final class Dispatcher {
    public final int kind;
    private final Object lock = new Object();
    private ArrayDeque<ListenerWrapper> queue;
    private boolean flushing;

    public Dispatcher(int kind) {
        this.kind = kind;
    }

    public void add(ListenerWrapper listener) {
        synchronized (lock) {
            if (queue == null) {
                queue = new ArrayDeque<>();
            }
            queue.add(listener);
        }
    }

    /** Hands the finished task to every queued listener, once each. */
    public void flush(Task task) {
        synchronized (lock) {
            if (queue == null || flushing) {
                return;
            }
            flushing = true;
        }
        while (true) {
            ListenerWrapper next;
            synchronized (lock) {
                next = queue.poll();
                if (next == null) {
                    flushing = false;
                    return;
                }
            }
            next.dispatch(task);
        }
    }
}
