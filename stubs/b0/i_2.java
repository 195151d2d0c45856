// Stand-in: androidx TextViewCompat.Api28Impl under R8's names.
package b0;

import android.icu.text.DecimalFormatSymbols;
import android.text.PrecomputedText;
import android.widget.TextView;

public final class i_2 {
    private i_2() {
    }

    /** setFirstBaselineToTopHeight. */
    public static void m(TextView textView, int firstBaselineToTopHeight) {
        textView.setFirstBaselineToTopHeight(firstBaselineToTopHeight);
    }

    /** getTextMetricsParams. */
    public static PrecomputedText.Params j(TextView textView) {
        return textView.getTextMetricsParams();
    }

    /** getDigitStrings. */
    public static String[] b(DecimalFormatSymbols symbols) {
        return symbols.getDigitStrings();
    }
}
