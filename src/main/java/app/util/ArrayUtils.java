package app.util;

import runtime.Checks;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Searches the first size elements, which must be sorted ascending. Returns the match index,
     * or ~insertionPoint when the value is absent, so size 0 returns -1.
     */
    public static final int binarySearchInt(int size, int value, int[] array) {
        Checks.requireParameter(array, "array");
        int i2 = size - 1;
        int i3 = 0;
        while (i3 <= i2) {
            // The unsigned shift gives the correct midpoint even if i3 + i2 overflows int.
            int i4 = (i3 + i2) >>> 1;
            int i5 = array[i4];
            if (i5 < value) {
                i3 = i4 + 1;
            } else {
                if (i5 <= value) {
                    return i4;
                }
                i2 = i4 - 1;
            }
        }
        return ~i3;
    }

    /**
     * Same contract as binarySearchInt, for long values.
     */
    public static final int binarySearchLong(long[] array, int size, long value) {
        Checks.requireParameter(array, "array");
        int i2 = size - 1;
        int i3 = 0;
        while (i3 <= i2) {
            int i4 = (i3 + i2) >>> 1;
            long j2 = array[i4];
            if (j2 < value) {
                i3 = i4 + 1;
            } else {
                if (j2 <= value) {
                    return i4;
                }
                i2 = i4 - 1;
            }
        }
        return ~i3;
    }
}
