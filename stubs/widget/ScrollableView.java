// Stand-in: appcompat's DropDownListView (a ListView) under invented names (background = its pending hover-resolve task).
package widget;

import android.content.Context;
import android.widget.ListView;

public class ScrollableView extends ListView {
    public Runnable background;

    public ScrollableView(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        // A pending hover resolution owns the selector state until it runs.
        if (background == null) {
            // Omits DropDownListView's follow-up selector enabling and state update.
            super.drawableStateChanged();
        }
    }
}
