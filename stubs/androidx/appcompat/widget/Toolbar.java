// Stand-in: androidx.appcompat.widget.Toolbar (on android.widget.Toolbar); c_3 = its menu view.
package androidx.appcompat.widget;

import android.content.Context;

public class Toolbar extends android.widget.Toolbar {
    /**
     * Never set in this stub; the library's Toolbar creates its menu view on demand.
     */
    public ActionMenuView c_3;

    public Toolbar(Context context) {
        super(context);
    }
}
