/*
 * Singleton zero-argument function that returns a fresh Instant.now() on each invoke, and hands
 * its superclass Instant's now method as the owner, name and signature.
 */
package clock;

import c4.g_2;

import java.time.Instant;

import kotlin.jvm.functions.Function0;

public final class InstantClock extends g_2 implements Function0 {
    public static final InstantClock INSTANCE = new InstantClock(0, Instant.class, "now", "now()Ljava/time/Instant;");

    public InstantClock(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    @Override
    public final Object invoke() {
        return Instant.now();
    }
}
