// Stand-in: androidx.appcompat.widget.ActionMenuView (on android.widget.ActionMenuView); v = its presenter.
package androidx.appcompat.widget;

import android.content.Context;

import widget.OverflowPresenter;

public class ActionMenuView extends android.widget.ActionMenuView {
    public OverflowPresenter v;

    public ActionMenuView(Context context) {
        super(context);
        // The presenter is made at construction here; the library makes it only when the menu is
        // first requested.
        v = new OverflowPresenter(this);
    }
}
