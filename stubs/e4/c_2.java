// Stand-in: Kotlin's kotlin.ranges.IntRange under R8's name (f = EMPTY).
package e4;

public final class c_2 extends a_2 {
    public static final c_2 f = new c_2(1, 0, 1);

    /** The third argument is the step R8 passes up to IntProgression; an IntRange always has 1. */
    public c_2(int start, int endInclusive, int step) {
        // A step other than 1 is passed on unchecked, so this range steps by it, unlike IntRange,
        // whose step is always 1.
        super(start, endInclusive, step);
    }
}
