// Stand-in: Kotlin's kotlin.collections.SetsKt under R8's names.
package r3;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class u_2 {
    private u_2() {
    }

    /** setOf(vararg elements). */
    public static <T> Set<T> e0(T[] elements) {
        return SetsKt.setOf(elements);
    }
}
