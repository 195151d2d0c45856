// Stand-in: Kotlin's kotlin.collections.CollectionsKt (CollectionsKt__IterablesKt part) under R8's names.
package r3;

import kotlin.collections.CollectionsKt;

public final class g_2 {
    private g_2() {
    }

    /** collectionSizeOrDefault(10). */
    public static int V(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
