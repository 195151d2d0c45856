// Stand-in: datatransport's runtime.backends.CreationContext under R8's name.
package k1;

import android.content.Context;

import vpn.internal.p;

public final class b {
    public final Context applicationContext;
    public final p wallClock;
    public final p monotonicClock;
    public final String backendName;

    public b(Context applicationContext, p wallClock, p monotonicClock, String backendName) {
        if (applicationContext == null) {
            throw new NullPointerException("Null applicationContext");
        }
        if (wallClock == null) {
            throw new NullPointerException("Null wallClock");
        }
        if (monotonicClock == null) {
            throw new NullPointerException("Null monotonicClock");
        }
        if (backendName == null) {
            throw new NullPointerException("Null backendName");
        }
        this.applicationContext = applicationContext;
        this.wallClock = wallClock;
        this.monotonicClock = monotonicClock;
        this.backendName = backendName;
    }
}
