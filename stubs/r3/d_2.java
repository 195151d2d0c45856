// Stand-in: Kotlin's kotlin.collections.ArraysKt under R8's names.
package r3;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class d_2 {
    private d_2() {
    }

    /** asList(). */
    public static <T> List<T> Y(T[] array) {
        return ArraysKt.asList(array);
    }

    /** plus(elements). */
    public static byte[] c0(byte[] array, byte[] elements) {
        return ArraysKt.plus(array, elements);
    }

    /** asList() of a byte array. */
    public static List<Byte> d0(byte[] array) {
        return ArraysKt.asList(array);
    }
}
