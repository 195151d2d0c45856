/*
 * Each wrapper pairs one listener with an executor and a kind, all fixed by the constructor used.
 * When a task finishes, dispatch checks the kind and the task's success, then posts work carrying
 * this wrapper and the task to the executor. The listener itself runs on the executor's thread,
 * never inside dispatch.
 */
package tasks;

import app.telemetry.DispatchingTask;

import com.google.android.gms.internal.play_billing.x0_2;

import java.util.concurrent.Executor;

import app.vpn.Task;

/**
 * Posts a finished task to a listener on the given executor. The kind selects the
 * listener: 0 completion, 1 failure, 2 success.
 */
public final class ListenerWrapper {
    /**
     * Stored as Object, so its real type is given only by kind, and code reading it must cast to
     * match.
     */
    public final Object listener;
    /**
     * Each wrapper has its own lock, which dispatch acquires and releases just before each post.
     */
    public final Object lock;
    public final Executor executor;
    public final int kind;

    public ListenerWrapper(Executor executor, CompletionListener completionListener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = completionListener;
    }

    public ListenerWrapper(Executor executor, DispatchingTask dispatchingTask) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = dispatchingTask;
    }

    public ListenerWrapper(Executor executor, FailureListener failureListener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = failureListener;
    }

    /**
     * For a failed task, kinds 0 and 1 post work and kind 2 does not. For a successful task, kinds
     * 0 and 2 post work and kind 1 does not.
     */
    public final void dispatch(Task task) {
        switch (kind) {
            case 0:
                synchronized (lock) {}
                executor.execute(new x0_2(this, task, 14, false));
                return;
            case 1:
                if (task.isSuccessful()) {
                    return;
                }
                synchronized (lock) {}
                executor.execute(new x0_2(this, task, 15, false));
                return;
            // Kind 2 lands here because the constructors only ever set 0, 1 or 2.
            default:
                if (task.isSuccessful()) {
                    synchronized (lock) {}
                    executor.execute(new x0_2(this, task, 16, false));
                }
                return;
        }
    }
}
