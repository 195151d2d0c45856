/*
 * Adapts a DispatchTask to a view click listener.
 */
package app.halo.ui;

import android.view.View;

import app.callback.DispatchTask;

/** Runs a task when the view is clicked. */
public final class TaskClickListener implements View.OnClickListener {
    public final int source;
    public final DispatchTask task;

    /**
     * The arguments come task first and source second, the reverse of the field order.
     */
    public TaskClickListener(DispatchTask task, int source) {
        this.source = source;
        this.task = task;
    }

    /**
     * Final, and calls task.invoke exactly once per click, on the thread that delivers the click.
     */
    @Override
    public final void onClick(View view) {
        // Both branches run the same task, so source does not change what a click does. The
        // clicked view is ignored.
        switch (source) {
            case 0:
                {
                    task.invoke();
                    return;
                }
            default:
                {
                    task.invoke();
                    return;
                }
        }
    }
}
