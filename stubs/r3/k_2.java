// Stand-in: Kotlin's kotlin.collections.CollectionsKt (CollectionsKt__MutableCollectionsKt part) under R8's names.
package r3;

import java.util.Collection;

import kotlin.collections.CollectionsKt;

public final class k_2 {
    private k_2() {
    }

    /** destination.addAll(elements); the caller passes the elements first. */
    public static <T> boolean W(Iterable<? extends T> elements, Collection<? super T> destination) {
        return CollectionsKt.addAll(destination, elements);
    }
}
