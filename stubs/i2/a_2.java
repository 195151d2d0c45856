// Stand-in: Kotlin's kotlin.ranges.RangesKt under R8's names.
package i2;

import kotlin.ranges.RangesKt;

public final class a_2 {
    private a_2() {
    }

    /** coerceIn(minimumValue, maximumValue). */
    public static long h(long value, long minimumValue, long maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
