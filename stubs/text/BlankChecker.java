// Stand-in: Kotlin's kotlin.text.Regex under an invented name; extends h4.e (R8's name) as callers read the same fields as both.
package text;

public class BlankChecker extends h4.e {
    public BlankChecker(String pattern) {
        super(pattern);
    }

    public final boolean matches(CharSequence input) {
        return a(input);
    }
}
