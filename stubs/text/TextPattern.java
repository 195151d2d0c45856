// Stand-in: Kotlin's kotlin.text.Regex under an invented name (callers also read it as text.BlankChecker and h4.e).
package text;

public class TextPattern extends BlankChecker {
    public TextPattern(String pattern) {
        super(pattern);
    }
}
