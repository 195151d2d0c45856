/*
 * Supplies the current instant through a(), reading the clock on each call. The static initializer
 * sets ARITY to 0 and builds one instance at class load.
 */
package app.halo;

import java.time.Instant;

public final class InstantNowSupplierInit extends c4.g_2 implements b4.a_2 {
    public static final int ARITY;

    @Override
    public final Object a() {
        return Instant.now();
    }

    public InstantNowSupplierInit(int arity, Class owner, String name, String signature) {
        super(arity, owner, name, signature);
    }

    static {
        ARITY = 0;
        new InstantNowSupplierInit(0, Instant.class, "now", "now()Ljava/time/Instant;");
    }
}
