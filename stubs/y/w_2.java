// Stand-in: androidx ViewCompat's getRootWindowInsets under R8's names.
package y;

import android.view.View;
import android.view.WindowInsets;

public final class w_2 {
    private w_2() {
    }

    /** The insets of the view's window, or null while it is not attached. */
    public static q0_2 a(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : new q0_2(insets);
    }
}
