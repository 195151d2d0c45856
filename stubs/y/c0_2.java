// Stand-in: androidx.core.view.ViewCompat under R8's names.
package y;

import android.view.KeyEvent;
import android.view.View;

import java.util.WeakHashMap;

public final class c0_2 {
    /** View to its property animator. */
    public static final WeakHashMap<View, Object> a = new WeakHashMap<>();

    private c0_2() {
    }

    /**
     * dispatchUnhandledKeyEventBeforeCallback: true when a view's unhandled-key listener took the
     * event. From API 28 the platform does this itself; below it only views listed in b0_2.d have
     * such listeners, and nothing in this build adds one, so no view takes the event.
     */
    public static boolean b(View root, KeyEvent event) {
        return false;
    }
}
