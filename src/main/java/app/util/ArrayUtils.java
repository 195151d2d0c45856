/*
 * Holds shared empty arrays and binary searches over the first size elements of an ascending int
 * or long array, returning a match's index or ~insertionPoint when none matches.
 */
package app.util;

import runtime.Checks;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Parameter order (size, value, array) differs from binarySearchLong. Example: [1, 3, 5], size
     * 3, value 4: mid 1 moves low to 2, mid 2 moves high to 1, result ~2 = -3.
     */
    public static final int binarySearchInt(int size, int value, int[] array) {
        Checks.requireParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift gives the correct midpoint even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                // With duplicates any equal element may be returned, not necessarily the first.
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }

    public static final int binarySearchLong(long[] array, int size, long value) {
        Checks.requireParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else {
                if (midValue <= value) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }
}
