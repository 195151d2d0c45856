// Stand-in: Kotlin's kotlin.collections.CollectionsKt (CollectionsKt___CollectionsKt part) under R8's names.
package r3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class e {
    private e() {
    }

    /** toSet(). */
    public static <T> Set<T> Y(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    /** firstOrNull(). */
    public static <T> T a0(List<? extends T> list) {
        return CollectionsKt.firstOrNull(list);
    }

    /** plus(elements); Kotlin always builds an ArrayList here. */
    public static <T> ArrayList<T> c0(Collection<? extends T> items, Iterable<? extends T> elements) {
        return (ArrayList<T>) CollectionsKt.plus(items, elements);
    }

    /** toByteArray(). */
    public static byte[] f0(Collection<Byte> items) {
        return CollectionsKt.toByteArray(items);
    }

    /** toList(). */
    public static <T> List<T> h0(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    /** toSet(). */
    public static <T> Set<T> i0(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }
}
