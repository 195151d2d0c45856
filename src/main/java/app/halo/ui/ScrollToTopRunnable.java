/*
 * Resets a scroll view to its top-left corner when it is run, for example when posted to the
 * view's message queue.
 */
package app.halo.ui;

import android.widget.ScrollView;

/** Scrolls a scroll view back to the top. */
public final class ScrollToTopRunnable implements Runnable {
    public final int source;
    public final ScrollView scroll;

    public ScrollToTopRunnable(ScrollView scroll, int source) {
        this.source = source;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        // Every value of source, including values without a case, ends in the same scrollTo(0, 0)
        // call.
        switch (source) {
            case 0:
                scroll.scrollTo(0, 0);
                return;
            case 1:
                scroll.scrollTo(0, 0);
                return;
            default:
                scroll.scrollTo(0, 0);
                return;
        }
    }
}
