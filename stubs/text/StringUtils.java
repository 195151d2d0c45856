// Stand-in: Kotlin's kotlin.text.StringsKt under an invented name.
package text;

import java.util.List;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(CharSequence value) {
        return StringsKt.isBlank(value);
    }

    public static CharSequence trim(CharSequence value) {
        return StringsKt.trim(value);
    }

    /** substringBefore(delimiter) with missingDelimiterValue = the string itself. */
    public static String prefixBefore(String value, char delimiter) {
        return StringsKt.substringBefore(value, delimiter, value);
    }

    /** contains(char) with ignoreCase = false. */
    public static boolean containsChar(CharSequence value, char ch) {
        return StringsKt.contains(value, ch, false);
    }

    public static boolean contains(CharSequence value, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(value, other, ignoreCase);
    }

    /** split$default(vararg delimiters): the mask leaves ignoreCase = false and limit = 0. */
    public static List<String> split(CharSequence value, char[] delimiters, int mask) {
        return StringsKt.split(value, delimiters, false, 0);
    }
}
