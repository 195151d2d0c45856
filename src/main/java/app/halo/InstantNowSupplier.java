/*
 * Supplies the current instant through a(), reading the clock anew on each call. INSTANCE is a
 * shared object built at class load.
 */
package app.halo;

import java.time.Instant;

public final class InstantNowSupplier extends c4.g_2 implements b4.a_2 {
    public static final InstantNowSupplier INSTANCE = new InstantNowSupplier(0, Instant.class, "now", "now()Ljava/time/Instant;");

    @Override
    public final Object a() {
        return Instant.now();
    }

    public InstantNowSupplier(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }
}
