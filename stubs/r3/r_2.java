// Stand-in: Kotlin's kotlin.collections.MapsKt under R8's names (pairs are q3.a_2, R8's kotlin.Pair).
package r3;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class r_2 {
    private r_2() {
    }

    /** linkedMapOf(vararg pairs). */
    public static LinkedHashMap O(q3.a_2[] pairs) {
        Pair[] converted = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            converted[i] = new Pair(pairs[i].c, pairs[i].d);
        }
        return MapsKt.linkedMapOf(converted);
    }

    /** mapOf(pair). */
    public static Map Q(q3.a_2 pair) {
        return MapsKt.mapOf(new Pair(pair.c, pair.d));
    }
}
