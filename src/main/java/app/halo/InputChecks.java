/*
 * Sorts the error-code strings that the backend and the VPN service report into account refusals,
 * lost sessions and ended subscriptions, and isFatal joins these groups. Every test is null-safe
 * and returns false for null.
 */
package app.halo;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * Classifies the backend's and the VPN service's error codes. A code may carry a ":detail" suffix;
 * the rules look at the part before it.
 */
public final class InputChecks {
    /**
     * With the "halo_" prefix, a matching code is 6 to 160 characters long; uppercase letters and
     * spaces never match.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("^halo_[a-z0-9_.:-]{1,155}$");

    /**
     * The account or this device is no longer admitted (the codes HaloUtils.userMessageForErrorCode
     * explains as such); no retry changes that.
     */
    private static final Set<String> ACCOUNT_ERROR_CODES = Set.of(
            "halo_account_revoked",
            "halo_identity_revoked",
            "halo_consumer_account_deleted",
            "halo_consumer_device_revoked",
            "halo_device_family_not_admitted",
            "halo_device_not_registered",
            "halo_entitlement_platform_unsupported",
            "halo_entitlement_device_limit_reached",
            "halo_purchase_needs_support");

    /** The account session is gone: the user has to sign in again before a connect can succeed. */
    private static final Set<String> SESSION_ERROR_CODES = Set.of(
            "halo_account_session_missing",
            "halo_account_session_invalid",
            "halo_account_session_expired");

    private InputChecks() {
    }

    /**
     * Drops a ":detail" suffix: "halo_account_revoked:foo" gives "halo_account_revoked", and a
     * code without a colon is returned whole.
     */
    private static String codeOf(String code) {
        int colon = code.indexOf(':');
        return colon < 0 ? code : code.substring(0, colon);
    }

    /** A backend error code: "halo_" and 1 to 155 of [a-z0-9_.:-]. */
    public static boolean isErrorCode(String message) {
        return message != null && ERROR_CODE.matcher(message).matches();
    }

    /** The account or device was refused for good (terminal: never retried). */
    public static boolean isAccountErrorCode(String code) {
        return code != null && ACCOUNT_ERROR_CODES.contains(codeOf(code));
    }

    /** A failure that should drop the user's request to connect: the account session is gone. */
    public static boolean isIntentClearingReason(String reason) {
        return reason != null && SESSION_ERROR_CODES.contains(codeOf(reason));
    }

    /**
     * A failure the VPN service must not swallow: the account, the session or the entitlement no
     * longer allows the tunnel.
     */
    public static boolean isFatal(String code) {
        // The ownership code is matched as the whole string, without stripping a suffix, unlike
        // the three groups before it.
        return isAccountErrorCode(code) || isIntentClearingReason(code) || isValid(code)
                || "halo_subscription_owned_by_other_account".equals(code);
    }

    /** A valid subscription-ended reason: the entitlement is no longer current. */
    public static boolean isValid(String reason) {
        // For example, "halo_entitlement_not_current:x" is true, while
        // "halo_entitlement_not_current_x" is false.
        return reason != null && codeOf(reason).equals("halo_entitlement_not_current");
    }
}
