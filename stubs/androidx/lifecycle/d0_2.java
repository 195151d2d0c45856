// Stand-in: androidx.lifecycle.ProcessLifecycleOwner under R8's names.
package androidx.lifecycle;

public final class d0_2 {
    /** Started activities. */
    public int c;
    /** Resumed activities. */
    public int d;
    /** ON_PAUSE sent. */
    public boolean e = true;
    /** ON_STOP sent. */
    public boolean f = true;
    public final u_2 h = new u_2();
}
