// Stand-in: Kotlin's kotlin.text.StringsKt (StringsKt__StringsKt part) under R8's names.
package h4;

import java.util.List;

import kotlin.text.StringsKt;

public final class f_2 {
    private f_2() {
    }

    /** substringBefore(delimiter) with missingDelimiterValue = the string itself. */
    public static String A0(String value, char delimiter) {
        return StringsKt.substringBefore(value, delimiter, value);
    }

    /** take(n). */
    public static String B0(int n, String value) {
        return StringsKt.take(value, n);
    }

    /** trim(). */
    public static CharSequence C0(String value) {
        return StringsKt.trim((CharSequence) value);
    }

    /** contains(other, ignoreCase). */
    public static boolean i0(CharSequence value, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(value, other, ignoreCase);
    }

    /** contains(char) with ignoreCase = false. */
    public static boolean j0(CharSequence value, char ch) {
        return StringsKt.contains(value, ch, false);
    }

    /** lastIndex. */
    public static int l0(CharSequence value) {
        return StringsKt.getLastIndex(value);
    }

    /** indexOf$default: mask bit 2 defaults startIndex to 0, bit 4 defaults ignoreCase to false. */
    public static int p0(CharSequence value, String string, int startIndex, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        return StringsKt.indexOf(value, string, startIndex, ignoreCase);
    }

    /** isBlank(). */
    public static boolean r0(CharSequence value) {
        return StringsKt.isBlank(value);
    }

    /** removePrefix(prefix). */
    public static String u0(String value, String prefix) {
        return StringsKt.removePrefix(value, prefix);
    }

    /** removeSuffix(suffix). */
    public static String v0(String value, String suffix) {
        return StringsKt.removeSuffix(value, suffix);
    }

    /** split$default(vararg delimiters): the mask leaves ignoreCase = false and limit = 0. */
    public static List<String> y0(CharSequence value, char[] delimiters, int mask) {
        return StringsKt.split(value, delimiters, false, 0);
    }
}
