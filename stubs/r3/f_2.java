// Stand-in: Kotlin's kotlin.collections.CollectionsKt (CollectionsKt__CollectionsKt part) under R8's names.
package r3;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class f_2 {
    private f_2() {
    }

    /** listOf(vararg elements). */
    public static <T> List<T> S(T[] elements) {
        return CollectionsKt.listOf(elements);
    }

    /** throwIndexOverflow(). */
    public static void U() {
        CollectionsKt.throwIndexOverflow();
    }
}
