// Stand-in: androidx ListViewAutoScrollHelper (AutoScrollHelper on a list) under invented names.
package scroll;

import android.widget.ListView;

import widget.ScrollableView;

public final class ScrollerTask {
    public final ScrollableView view;
    public final ListView list;
    public final FlingCalculator calc = new FlingCalculator();
    public boolean active;
    public boolean justStarted;
    public boolean cancelPending;

    public ScrollerTask(ScrollableView target) {
        this.view = target;
        this.list = target;
    }

    /** shouldAnimate: the list can still move the way the scroll is going (a list only scrolls vertically). */
    public boolean canScrollFurther() {
        float speed = calc.scrollSpeed;
        int direction = speed > 0f ? 1 : speed < 0f ? -1 : 0;
        return direction != 0 && list.canScrollList(direction);
    }
}
