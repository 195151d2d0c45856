// Stand-in: androidx.activity's ComponentActivity.ReportFullyDrawnExecutor under R8's name.
package androidx.activity;

public final class p {
    /** The task waiting for the next frame. */
    public Runnable a;

    /** Runs the waiting task once, on the frame after it was queued. */
    public void b() {
        Runnable task = a;
        if (task != null) {
            a = null;
            task.run();
        }
    }
}
