/*
 * Returns Instant.now() from a() on every call. Its single shared INSTANCE is created when the
 * class loads.
 */
package app.halo;

import java.time.Instant;

public final class InstantNowSupplierCopy extends c4.g_2 implements b4.a_2 {
    public static final InstantNowSupplierCopy INSTANCE = new InstantNowSupplierCopy(0, Instant.class, "now", "now()Ljava/time/Instant;");

    @Override
    public final Object a() {
        return Instant.now();
    }

    public InstantNowSupplierCopy(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }
}
