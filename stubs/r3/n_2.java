// Stand-in: Kotlin's kotlin.collections.EmptyMap under R8's names (c = INSTANCE).
package r3;

import java.util.Map;

import kotlin.collections.MapsKt;

public final class n_2 {
    public static final Map c = MapsKt.emptyMap();

    private n_2() {
    }
}
