/*
 * Wraps SystemClock.elapsedRealtime as a shared zero-argument callable: INSTANCE is built with
 * arity 0 plus the method's owner, name and JVM signature, and each a() call returns fresh
 * boot-relative milliseconds boxed as a Long.
 */
package vpn.internal;

import android.os.SystemClock;

/**
 * Function reference to {@link SystemClock#elapsedRealtime()}.
 */
public final class ElapsedRealtimeReference extends c4.g_2 implements b4.a_2 {
    public static final ElapsedRealtimeReference INSTANCE =
            new ElapsedRealtimeReference(0, SystemClock.class, "elapsedRealtime", "elapsedRealtime()J");

    @Override
    public final Object a() {
        return SystemClock.elapsedRealtime();
    }

    public ElapsedRealtimeReference(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }
}
