// Stand-in: Kotlin's kotlin.text.StringsKt (StringsKt__StringsJVMKt part) under R8's names.
package h4;

import kotlin.text.StringsKt;

public final class n_2 {
    private n_2() {
    }

    /** endsWith(suffix) with ignoreCase = false. */
    public static boolean e0(String value, String suffix) {
        return StringsKt.endsWith(value, suffix, false);
    }

    /** replace(oldValue, newValue) with ignoreCase = false. */
    public static String g0(String value, String oldValue, String newValue) {
        return StringsKt.replace(value, oldValue, newValue, false);
    }

    /** startsWith(prefix) with ignoreCase = false. */
    public static boolean h0(String value, String prefix) {
        return StringsKt.startsWith(value, prefix, false);
    }
}
