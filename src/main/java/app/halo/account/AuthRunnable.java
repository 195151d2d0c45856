/*
 * Fetches passkey options from the ApiClient for the given deployment and hands them to
 * CredentialRequestTask through runOnUiThread. The registering flag is read once and passed
 * through, so the request, the validation and the later credential step all use the same mode. On
 * any failure, ActivityActionRunner kind 1 is posted first. The error then goes either to a
 * disabled-method notice or to handleAuthError.
 */
package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.ApiClient;
import app.halo.PasskeyChallenge;
import clock.Deployment;
import app.common.util.AppUtils;
import kotlin.text.StringsKt;

/**
 * When registering is true a passkey registration is requested; otherwise passkey authentication is
 * requested.
 */
public final class AuthRunnable implements Runnable {
    public final boolean registering;
    public final ApiClient api;
    public final Deployment deployment;
    public final HaloAccountActivity activity;

    public AuthRunnable(boolean registering, ApiClient apiClient, Deployment deployment, HaloAccountActivity haloAccountActivity) {
        this.registering = registering;
        this.api = apiClient;
        this.deployment = deployment;
        this.activity = haloAccountActivity;
    }

    @Override
    public final void run() {
        boolean registering = this.registering;
        ApiClient apiClient = this.api;
        Deployment deployment = this.deployment;
        HaloAccountActivity haloAccountActivity = this.activity;
        PasskeyChallenge launch;
        try {
            launch = registering ? apiClient.requestPasskeyRegistration(deployment) : apiClient.requestPasskeyAuth(deployment);
            // The returned options are validated against the deployment's https origin. A
            // validation failure takes the same error path as a failed request.
            AppUtils.validatePasskeyOptions(launch.requestJson, deployment.baseUrl, registering);
        } catch (Exception e) {
            haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 1));
            String message = e.getMessage();
            // This is a case-sensitive prefix match, so a suffixed code such as
            // halo_account_authentication_method_disabled:email_magic_link also lands here. A null
            // message is treated as empty and goes to handleAuthError.
            if (StringsKt.startsWith(message != null ? message : "", "halo_account_authentication_method_disabled", false)) {
                haloAccountActivity.runOnUiThread(new ActivityActionRunner(haloAccountActivity, 2));
            } else {
                haloAccountActivity.handleAuthError(e);
            }
            return;
        }
        // Reached only when both the request and the validation succeeded, so launch is set here.
        haloAccountActivity.runOnUiThread(new CredentialRequestTask(haloAccountActivity, registering, apiClient, deployment, launch));
    }
}
