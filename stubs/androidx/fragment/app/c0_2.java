// Stand-in: androidx.fragment.app.FragmentManager under R8's names (y = execPendingActions).
package androidx.fragment.app;

import java.util.ArrayList;

public class c0_2 {
    /** Enqueued transactions, run by y. */
    public final ArrayList<Runnable> pendingActions = new ArrayList<>();

    /** Runs every enqueued transaction; true when there was one. */
    public boolean y(boolean allowStateLoss) {
        // allowStateLoss is ignored, and each queued Runnable runs alone; the library checks state
        // and runs queued transactions as a batch.
        boolean didSomething = false;
        while (true) {
            Runnable action;
            synchronized (pendingActions) {
                if (pendingActions.isEmpty()) {
                    return didSomething;
                }
                action = pendingActions.remove(0);
            }
            action.run();
            didSomething = true;
        }
    }
}
