/*
 * Maps a reason code to display text through HaloUtils.userMessageForErrorCode, with the fixed
 * fallback whenever that lookup returns null.
 */
package app.text;

import app.emoji.HaloUtils;

/** Words a subscription-ended reason (see InputChecks.isValid) for the user. */
public final class TextFormatter {
    private TextFormatter() {
    }

    /** The app's own message for the reason's code when it has one, else "Subscription ended." */
    public static String format(String reason) {
        String message = HaloUtils.userMessageForErrorCode(reason);
        return message != null ? message : "Subscription ended.";
    }
}
