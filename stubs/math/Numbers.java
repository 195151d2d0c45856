// Stand-in: Kotlin's kotlin.ranges.RangesKt.coerceIn under an invented name.
package math;

import kotlin.ranges.RangesKt;

public final class Numbers {
    private Numbers() {
    }

    public static long clamp(long value, long minimumValue, long maximumValue) {
        return RangesKt.coerceIn(value, minimumValue, maximumValue);
    }
}
