/*
 * Holds one shared BlankChecker built from an anchored regex matching exactly 32 lowercase hex
 * digits.
 */
package requests;

import text.BlankChecker;

/** Shapes of the identifiers the app puts in backend requests. */
public final class RequestPatterns {
    /** A request nonce: a UUID's 32 lowercase hex digits. */
    public static final BlankChecker PATTERN = new BlankChecker("^[0-9a-f]{32}$");

    private RequestPatterns() {
    }
}
