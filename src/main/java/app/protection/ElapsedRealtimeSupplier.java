/*
 * Exposes SystemClock.elapsedRealtime() through one shared instance, elapsedRealtime, whose a()
 * returns the milliseconds since boot, boxed as a Long, on every call.
 */
package app.protection;

import android.os.SystemClock;

public final class ElapsedRealtimeSupplier extends c4.g_2 implements b4.a_2 {
    public static final ElapsedRealtimeSupplier elapsedRealtime =
        new ElapsedRealtimeSupplier(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    public ElapsedRealtimeSupplier(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override public Object a() { return SystemClock.elapsedRealtime(); }
}
