/*
 * Carries out one of two account network requests chosen by kind and reports back through
 * runOnUiThread. Kind 0 starts Google sign-in and passes the returned challenge to
 * AccountUpdateTask. Any other kind sends a magic link to the address typed in emailView, records
 * the send in the activity's link request store, and posts action kind 7. Failures post a reset
 * action first, then either a specific notice for a known error code or handleAuthError.
 */
package app.halo.account;

import android.os.SystemClock;
import android.widget.EditText;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.GoogleSignInChallenge;
import app.halo.session.RequestStore;
import clock.Deployment;
import runtime.Checks;

public final class HaloAccountRunnable implements Runnable {
    public final int kind;
    public final ApiClient api;
    public final Deployment deployment;
    public final HaloAccountActivity activity;

    public HaloAccountRunnable(ApiClient apiClient, Deployment deployment, HaloAccountActivity haloAccountActivity, int i) {
        this.kind = i;
        this.api = apiClient;
        this.deployment = deployment;
        this.activity = haloAccountActivity;
    }

    @Override
    public final void run() {
        ApiClient apiClient = this.api;
        Deployment deployment = this.deployment;
        HaloAccountActivity haloAccountActivity = this.activity;
        switch (this.kind) {
            case 0:
                try {
                    GoogleSignInChallenge challenge = apiClient.startGoogleSignIn(deployment);
                    haloAccountActivity.runOnUiThread(new AccountUpdateTask(haloAccountActivity, apiClient, deployment, challenge, 1));
                    return;
                } catch (Exception e) {
                    haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 6));
                    haloAccountActivity.handleAuthError(e);
                    return;
                }
            default:
                try {
                    EditText editText = haloAccountActivity.emailView;
                    if (editText != null) {
                        apiClient.sendMagicLink(deployment, editText.getText().toString());
                        ((RequestStore) haloAccountActivity.linkRequestStore.getValue()).record(System.currentTimeMillis(), SystemClock.elapsedRealtime());
                        haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 7));
                        return;
                    }
                    // Any exception from here, including the NullPointerException from throw null,
                    // is caught below and treated like a failed send.
                    Checks.uninitialized("emailView");
                    throw null;
                } catch (Exception e2) {
                    haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 8));
                    String message2 = e2.getMessage();
                    if (message2 == null) {
                        message2 = "";
                    }
                    // The hash switch only narrows the candidates, and each case still checks
                    // equals, so a message with a colliding hash breaks out to handleAuthError.
                    // Matching here is exact, unlike the prefix test used for passkeys.
                    switch (message2.hashCode()) {
                        case -2045397180:
                            if (message2.equals("halo_magic_link_email_invalid")) {
                                haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 10));
                                return;
                            }
                            break;
                        case -360822015:
                            // The disabled-method code and the authority-unavailable code both
                            // post the same action kind 9.
                            if (message2.equals("halo_account_authentication_method_disabled:email_magic_link")) {
                                haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 9));
                                return;
                            }
                            break;
                        case 70913023:
                            if (message2.equals("halo_account_authority_unavailable")) {
                                haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 9));
                                return;
                            }
                            break;
                    }
                    haloAccountActivity.handleAuthError(e2);
                    return;
                }
        }
    }
}
