// Stand-in: androidx.lifecycle.LifecycleRegistry under R8's names (d = handleLifecycleEvent).
package androidx.lifecycle;

public class u_2 {
    /** The last event handled. No observer can be added in this build, so there is nobody to tell. */
    public m_2 a;

    public void d(m_2 event) {
        // Stores the event itself; the library checks for the main thread and moves to the event's
        // target state.
        a = event;
    }
}
