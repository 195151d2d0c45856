// Stand-in: com.google.android.gms.tasks.Task (its implementation zzw) under an invented name.
package app.vpn;

public final class Task {
    public Object lock;
    /** The listener queue (dispatch.Dispatcher). */
    public Object dispatcher;
    public boolean completed;
    public Exception exception;
    public Object result;

    public Task() {
    }

    public void ensureNotComplete() {
        if (completed) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            // No cancelled state here; a cancelled Play services Task is unsuccessful.
            return completed && exception == null;
        }
    }
}
