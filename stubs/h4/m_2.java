// Stand-in: Kotlin's kotlin.text.StringsKt (StringsKt__StringNumberConversionsKt part) under R8's names.
package h4;

import kotlin.text.StringsKt;

public final class m_2 {
    private m_2() {
    }

    /** toIntOrNull(radix). */
    public static Integer d0(int radix, String value) {
        return StringsKt.toIntOrNull(value, radix);
    }
}
