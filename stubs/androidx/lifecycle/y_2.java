// Stand-in: androidx.lifecycle.LiveData under R8's names (a = data lock, f = pending value, k = NOT_SET, i = setValue).
package androidx.lifecycle;

public class y_2 {
    public static final Object k = new Object();
    public final Object a = new Object();
    public volatile Object f = k;
    private volatile Object data = k;

    /** Stores the value; no observer can be added in this build, so there is nobody to tell. */
    public void i(Object value) {
        // No main-thread check or version bump here, unlike the library's setValue.
        data = value;
    }
}
