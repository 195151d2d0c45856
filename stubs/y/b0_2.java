// Stand-in: androidx ViewCompat.UnhandledKeyEventManager under R8's names.
package y;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class b0_2 {
    /** Views holding unhandled-key listeners, process-wide. */
    public static final ArrayList<WeakReference<View>> d = new ArrayList<>();
    /** Views with listeners under this root. */
    public WeakHashMap<View, Boolean> a;
    /** Key code to the view that took its key-down. */
    public SparseArray<WeakReference<View>> b;
    /** The last event seen, so it is handled once. */
    public WeakReference<KeyEvent> c;
}
