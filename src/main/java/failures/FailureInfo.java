/*
 * Pulls the backend's retry hint out of a failure by delegating to the shared cause-chain lookup
 * in AppUtils.
 */
package failures;

import app.common.util.AppUtils;

/** Retry facts carried by backend errors. */
public final class FailureInfo {
    private FailureInfo() {
    }

    /** The first Retry-After hint (seconds) of an ApiException in the cause chain, or null. */
    public static Long retryAfterSeconds(Throwable error) {
        return AppUtils.findCauseRetryAfterSeconds(error);
    }
}
