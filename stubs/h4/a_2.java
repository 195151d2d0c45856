// Stand-in: Kotlin's kotlin.text.Charsets under R8's names (a = UTF_8, b = US_ASCII).
package h4;

import java.nio.charset.Charset;

public final class a_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8;
    public static final Charset b = kotlin.text.Charsets.US_ASCII;

    private a_2() {
    }
}
