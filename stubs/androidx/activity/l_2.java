// Stand-in: androidx.activity.FullyDrawnReporter under R8's name.
package androidx.activity;

public final class l_2 {
    private final Object lock = new Object();
    private final Runnable reportFullyDrawn;
    private boolean reported;

    public l_2(Runnable reportFullyDrawn) {
        this.reportFullyDrawn = reportFullyDrawn;
    }

    /** The posted report: runs the report once, the first time no reporter is pending (none can be added here). */
    public static void b(l_2 reporter) {
        synchronized (reporter.lock) {
            if (!reporter.reported) {
                reporter.reportFullyDrawn.run();
                // Unlike FullyDrawnReporter, which also notifies and clears its added report
                // listeners, this stub runs nothing else.
                reporter.reported = true;
            }
        }
    }
}
