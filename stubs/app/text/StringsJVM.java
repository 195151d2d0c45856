// Stand-in: Kotlin's kotlin.text.StringsKt.startsWith under an invented name.
package app.text;

import kotlin.text.StringsKt;

public final class StringsJVM {
    private StringsJVM() {
    }

    public static boolean startsWith(String value, String prefix) {
        return StringsKt.startsWith(value, prefix, false);
    }
}
