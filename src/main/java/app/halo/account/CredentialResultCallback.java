/*
 * Receives the outcome of a passkey creation (kind 0) or retrieval (any other kind) and routes it
 * back to HaloAccountActivity. Failures arriving in a() go to handlePasskeyError with a flag that
 * is true for creation. Successes in onResult extract the credential JSON, show a progress notice
 * and queue a ChallengeRequestHandler with that JSON on the activity's backgroundExecutor. Both
 * entry points first return when the activity is finishing or destroyed, so a late result is
 * dropped.
 */
package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.PasskeyChallenge;
import clock.Deployment;

public final class CredentialResultCallback implements c0.h_2 {
    public final int kind;
    public final HaloAccountActivity activity;
    public final ApiClient service;
    public final Deployment deployment;
    public final PasskeyChallenge request;

    public CredentialResultCallback(HaloAccountActivity haloAccountActivity, ApiClient apiClient, Deployment deployment, PasskeyChallenge passkeyChallenge, int kind) {
        this.kind = kind;
        this.activity = haloAccountActivity;
        this.service = apiClient;
        this.deployment = deployment;
        this.request = passkeyChallenge;
    }

    @Override
    public final void a(Object obj) {
        int currentKind = this.kind;
        HaloAccountActivity haloAccountActivity = this.activity;
        switch (currentKind) {
            case 0:
                d0.c_2 createError = (d0.c_2) obj;
                c4.i_2.e(createError, "e");
                // A result that arrives after the activity is closing is ignored, so no notice or
                // state change touches a dying screen.
                if (haloAccountActivity.isFinishing() || haloAccountActivity.isDestroyed()) {
                    return;
                }
                HaloAccountActivity.handlePasskeyError(haloAccountActivity, createError, true);
                return;
            default:
                d0.e getError = (d0.e) obj;
                c4.i_2.e(getError, "e");
                if (haloAccountActivity.isFinishing() || haloAccountActivity.isDestroyed()) {
                    return;
                }
                HaloAccountActivity.handlePasskeyError(haloAccountActivity, getError, false);
                return;
        }
    }

    @Override
    public final void onResult(Object obj) {
        int currentKind = this.kind;
        HaloAccountActivity haloAccountActivity = this.activity;
        switch (currentKind) {
            case 0:
                c0.c_2 createResponse = (c0.c_2) obj;
                c4.i_2.e(createResponse, "result");
                if (haloAccountActivity.isFinishing() || haloAccountActivity.isDestroyed()) {
                    return;
                }
                // Only a c0.f_2 result carries usable JSON. Any other result type, or a null JSON
                // field, becomes the halo_passkey_response_invalid error with the creation flag
                // true.
                c0.f_2 passkeyResult = createResponse instanceof c0.f_2 ? (c0.f_2) createResponse : null;
                String registrationJson = passkeyResult != null ? passkeyResult.a : null;
                if (registrationJson == null) {
                    HaloAccountActivity.handlePasskeyError(haloAccountActivity, new IllegalStateException("halo_passkey_response_invalid"), true);
                    return;
                } else {
                    // Kind 0 here makes the handler complete the ceremony as a registration.
                    ChallengeRequestHandler handler = new ChallengeRequestHandler(this.service, this.deployment, this.request, 0);
                    haloAccountActivity.showNotice("Completing secure sign-in…");
                    // The server call is queued on backgroundExecutor together with the JSON and
                    // the activity, so onResult returns right after showing the notice.
                    haloAccountActivity.backgroundExecutor.execute(new androidx.emoji2.text.n_2(handler, registrationJson, haloAccountActivity, 1));
                    return;
                }
            default:
                c0.q_2 getResponse = (c0.q_2) obj;
                c4.i_2.e(getResponse, "result");
                if (haloAccountActivity.isFinishing() || haloAccountActivity.isDestroyed()) {
                    return;
                }
                c0.g_2 credential = getResponse.a;
                // Only a c0.t_2 credential yields JSON. Any other credential type, or a null JSON
                // field, becomes the same invalid-response error with the creation flag false.
                c0.t_2 publicKeyCredential = credential instanceof c0.t_2 ? (c0.t_2) credential : null;
                String authenticationJson = publicKeyCredential != null ? publicKeyCredential.c : null;
                if (authenticationJson == null) {
                    HaloAccountActivity.handlePasskeyError(haloAccountActivity, new IllegalStateException("halo_passkey_response_invalid"), false);
                    return;
                } else {
                    // Kind 1 here makes the handler complete the ceremony as an authentication.
                    ChallengeRequestHandler handler2 = new ChallengeRequestHandler(this.service, this.deployment, this.request, 1);
                    haloAccountActivity.showNotice("Completing secure sign-in…");
                    haloAccountActivity.backgroundExecutor.execute(new androidx.emoji2.text.n_2(handler2, authenticationJson, haloAccountActivity, 1));
                    return;
                }
        }
    }
}
