/*
 * Matches the review account's address by trimming, lower-casing and splitting at the last '@',
 * then requiring the local part "review" and one of two fixed domains.
 */
package app.halo;

import java.util.Locale;

/**
 * The app-review account: the store's reviewers sign in with its username and password, and its
 * address is review@ under one of the app's own domains.
 */
public final class AccountEmails {
    public static final String REVIEWER_LOCAL_PART = "review";

    private AccountEmails() {
    }

    public static boolean isReviewerEmail(String email) {
        if (email == null) {
            return false;
        }
        String address = email.trim().toLowerCase(Locale.ROOT);
        int at = address.lastIndexOf('@');
        if (at <= 0) {
            return false;
        }
        String domain = address.substring(at + 1);
        // The domain must match exactly, so a subdomain such as x.vpn.example does not pass.
        return address.substring(0, at).equals(REVIEWER_LOCAL_PART)
                && (domain.equals("vpn.example") || domain.equals("examplecorp.example"));
    }
}
