/*
 * Turns upper-case map labels into title-cased spoken text by lower-casing, splitting on spaces
 * and capitalising each word.
 */
package labels;

import java.util.Locale;

import app.callback.DispatchingCallback;

/** Map labels are upper case ("SÃO PAULO"); screen readers get the spoken form ("São Paulo"). */
public final class LabelFormat {
    private LabelFormat() {
    }

    /**
     * Lower-cases the label, then capitalises the first letter of each space-separated word with
     * the shared title-case lambda (DispatchingCallback mode 14). Locale.ROOT keeps the result the
     * same under every device locale.
     */
    public static String toSpokenLabel(String label) {
        DispatchingCallback titleCase = new DispatchingCallback(14);
        // The limit -1 keeps empty pieces, so runs of spaces and a trailing space survive; for
        // example "SÃO PAULO" gives ["são", "paulo"], which is rejoined as "São Paulo".
        String[] words = label.toLowerCase(Locale.ROOT).split(" ", -1);
        // The output is the same length as the input, so the builder is sized to avoid regrowth.
        StringBuilder spoken = new StringBuilder(label.length());
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                spoken.append(' ');
            }
            spoken.append((String) titleCase.invoke(words[i]));
        }
        return spoken.toString();
    }
}
