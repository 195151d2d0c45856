// Stand-in: Kotlin's kotlin.text.Regex under R8's name (a = matches).
package h4;

import kotlin.text.Regex;

public class e {
    private final Regex regex;

    public e(String pattern) {
        this.regex = new Regex(pattern);
    }

    public final boolean a(CharSequence input) {
        return regex.matches(input);
    }
}
