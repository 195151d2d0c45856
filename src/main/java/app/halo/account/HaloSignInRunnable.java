/*
 * Completes one of three sign-in paths chosen by kind and hands the resulting Session to the
 * activity's completeSignIn. Kind 0 signs in with a username and password, kind 1 exchanges a
 * magic-link Uri for a session, and the default finishes Google sign-in with a challenge id and an
 * ID token. UI actions are posted through runOnUiThread, while completeSignIn and handleAuthError
 * are called directly from run. Request errors with a recognized code become user-facing messages;
 * anything else goes to handleAuthError.
 */
package app.halo.account;

import android.net.Uri;

import androidx.emoji2.text.n_2;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.ApiException;
import app.halo.GoogleSignInChallenge;
import app.googleid.GoogleIdCredential;
import clock.Deployment;
import app.halo.session.AccountSession;
import app.halo.session.Session;
import runtime.Checks;

import java.net.URI;

/**
 * The credentials and uri fields are cast according to kind. Kind 0 expects two Strings, kind 1 an
 * AccountSession and a Uri, and the default a GoogleSignInChallenge and a GoogleIdCredential. A
 * mismatched type throws ClassCastException in run.
 */
public final class HaloSignInRunnable implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final Object credentials;
    public final ApiClient api;
    public final Deployment deployment;
    public final Object uri;

    /**
     * Constructor for the magic-link path; it fixes kind at 1 and stores the flow and the Uri in
     * the generic credentials and uri fields.
     */
    public HaloSignInRunnable(HaloAccountActivity activity, AccountSession activationFlow, ApiClient api,
            Deployment deployment, Uri uri) {
        this.kind = 1;
        this.activity = activity;
        this.credentials = activationFlow;
        this.api = api;
        this.deployment = deployment;
        this.uri = uri;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ApiClient apiClient = this.api;
                Deployment deployment = this.deployment;
                String username = (String) this.credentials;
                String password = (String) this.uri;
                HaloAccountActivity haloAccountActivity = this.activity;
                Session session;
                try {
                    session = apiClient.signInWithPassword(deployment, username, password);
                } catch (Exception e2) {
                    ApiException apiException = e2 instanceof ApiException ? (ApiException) e2 : null;
                    Integer statusCode = apiException != null ? apiException.statusCode : null;
                    // Known failures map to a message in a fixed order: the review-credentials
                    // code first, then HTTP status 401, 429 and 503, then the review-authority
                    // code. For example, an ApiException with status 429 yields the wait-a-minute
                    // text, while a non-ApiException with an unrelated message yields null.
                    String message = Checks.areEqual(e2.getMessage(), "halo_app_review_credentials_invalid") ? "That username or password wasn't accepted. Check both and try again." : (statusCode != null && statusCode.intValue() == 401) ? "That username or password wasn't accepted. Check both and try again." : (statusCode != null && statusCode.intValue() == 429) ? "Too many sign-in attempts. Wait a minute, then try again." : (statusCode != null && statusCode.intValue() == 503) ? "Password sign-in is unavailable right now. Please try again shortly." : Checks.areEqual(e2.getMessage(), "halo_app_review_authority_unavailable") ? "Password sign-in is unavailable right now. Please try again shortly." : null;
                    // Action kind 3 is posted on every request failure, before either the message
                    // path or handleAuthError.
                    haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 3));
                    if (message != null) {
                        haloAccountActivity.runOnUiThread(new ActivityMessageTask(haloAccountActivity, message, 0));
                        return;
                    } else {
                        haloAccountActivity.handleAuthError(e2);
                        return;
                    }
                }
                // completeSignIn failures are caught separately and post kind 5 instead of kind 3,
                // so the two stages can be told apart.
                try {
                    haloAccountActivity.completeSignIn(session);
                    haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 4));
                } catch (Exception e) {
                    haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 5));
                    haloAccountActivity.handleAuthError(e);
                }
                return;
            }
            case 1: {
                HaloAccountActivity haloAccountActivity2 = this.activity;
                AccountSession activationFlow2 = (AccountSession) this.credentials;
                ApiClient apiClient2 = this.api;
                Deployment deployment2 = this.deployment;
                Uri uri2 = (Uri) this.uri;
                // Skips the work if the activity is no longer completing a sign-in link or has
                // moved to another flow; the flow is compared by reference.
                if (!haloAccountActivity2.completingSignInLink || haloAccountActivity2.activeFlow != activationFlow2) {
                    return;
                }
                Session session2;
                try {
                    URI uri3 = new URI(uri2.toString());
                    apiClient2.getClass();
                    // The token is parsed from the link against the deployment before the request,
                    // so a parse failure lands in the same catch as a failed request.
                    session2 = apiClient2.completeMagicLink(deployment2, ApiClient.parseMagicLinkToken(deployment2, uri3));
                } catch (Exception e4) {
                    String errorCodeOf = HaloAccountActivity.errorCodeOf(e4);
                    // The shape, token, link and origin codes give the invalid-or-expired message;
                    // every other error code gives the could-not-verify message.
                    String message = (errorCodeOf.equals("halo_magic_link_shape_invalid") || errorCodeOf.equals("halo_magic_link_token_invalid") || errorCodeOf.equals("halo_magic_link_invalid") || errorCodeOf.equals("halo_magic_link_origin_invalid")) ? "This sign-in link is invalid or has expired. Request a new link." : "Halo SuperVPN couldn’t verify this sign-in link. Request a new link.";
                    haloAccountActivity2.runOnUiThread(new n_2(haloAccountActivity2, activationFlow2, message, 3));
                    return;
                }
                // Checked again after the network call, because the activity may have left this
                // flow while the request ran; a stale result is dropped without calling
                // completeSignIn.
                if (!haloAccountActivity2.completingSignInLink || haloAccountActivity2.activeFlow != activationFlow2) {
                    return;
                }
                try {
                    haloAccountActivity2.completeSignIn(session2);
                } catch (Exception e3) {
                    haloAccountActivity2.handleAuthError(e3);
                }
                return;
            }
            default: {
                ApiClient apiClient3 = this.api;
                Deployment deployment3 = this.deployment;
                HaloAccountActivity haloAccountActivity3 = this.activity;
                GoogleSignInChallenge googleSignInChallenge = (GoogleSignInChallenge) this.credentials;
                try {
                    // The challenge id from the earlier start request is paired with the
                    // credential's ID token. Failures of the request and of completeSignIn share
                    // one catch, which posts kind 24.
                    Session session3 = apiClient3.completeGoogleSignIn(deployment3, googleSignInChallenge.challengeId, ((GoogleIdCredential) this.uri).idToken);
                    haloAccountActivity3.completeSignIn(session3);
                    haloAccountActivity3.runOnUiThread(new ActivityActionRunner(haloAccountActivity3, 23));
                    return;
                } catch (Exception e5) {
                    haloAccountActivity3.runOnUiThread(new ActivityActionRunner(haloAccountActivity3, 24));
                    haloAccountActivity3.handleAuthError(e5);
                    return;
                }
            }
        }
    }

    /**
     * General constructor with an explicit kind; the caller must pass credentials and uri of the
     * types the class comment lists for that kind.
     */
    public HaloSignInRunnable(ApiClient api, Deployment deployment, Object credentials, Object uri,
            HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.api = api;
        this.deployment = deployment;
        this.credentials = credentials;
        this.uri = uri;
        this.activity = activity;
    }
}
