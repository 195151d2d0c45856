/*
 * Passes the throwable straight to AppUtils.findCauseStatusCode and returns its answer unchanged,
 * null included.
 */
package net;

import app.common.util.AppUtils;

/** HTTP facts carried by backend errors. */
public final class HttpErrors {
    private HttpErrors() {
    }

    /** The first HTTP status (100..599) of an ApiException in the cause chain, or null. */
    public static Integer statusCodeOf(Throwable error) {
        return AppUtils.findCauseStatusCode(error);
    }
}
