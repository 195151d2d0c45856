/*
 * Prepares the account screen's server connection in two steps. Kind 0 runs off the UI thread: it
 * builds an ApiClient, resolves a verified deployment and stores both, along with the account
 * flow, on the activity. It then starts an AccountTask on its own thread, decides whether sign-in
 * must be renewed and posts a kind 1 task to the UI thread. Kind 1 re-enables the sign-in
 * controls, finishes any pending recheck, shows the renewal notice if needed and marks setup
 * finished. An exception in kind 0 goes to handleAuthError, and no kind 1 task is posted.
 */
package app.halo.account;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import app.halo.ApiClient;
import app.halo.ui.ConnectTimingStore;
import app.halo.ui.UiFormats;

import clock.AndroidPlatform;
import clock.Deployment;
import clock.DeploymentVerifier;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.jvm.internal.Intrinsics;

import text.StringUtils;

/**
 * A Runnable class used in HaloAccountActivity.
 *
 * Kind 0 sets up the API client in the background; any other kind finishes the setup on the UI thread.
 */
public final class SignInSetupTask implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final boolean renewSignIn;

    public SignInSetupTask(HaloAccountActivity activity, boolean renewSignIn, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.renewSignIn = renewSignIn;
    }

    @Override
    public void run() {
        HaloAccountActivity activity = this.activity;
        boolean renewSignIn = this.renewSignIn;
        switch (kind) {
            case 0:
                try {
                    ApiClient apiClient = new ApiClient(
                            new DeploymentVerifier(),
                            new AndroidPlatform(activity),
                            activity.getApplicationContext(),
                            new HaloAccountTask(activity, 4));
                    // Opening the pending sign-out store is best effort. Any Throwable is swallowed
                    // so setup continues. It is not cleared here: AccountTask below finishes the
                    // sign-out it holds and clears it then.
                    try {
                        activity.pendingSignOutStore.get();
                    } catch (Throwable ignored) { }
                    // If resolving fails, none of the activity's client, deployment or flow fields
                    // are set, because the assignments come after this call.
                    Deployment deployment = apiClient.resolveDeployment(null);
                    activity.apiClient = apiClient;
                    activity.verifiedDeployment = deployment;
                    activity.activeFlow = activity.buildAccountFlow(apiClient);
                    ApiClient storedClient = activity.apiClient;
                    // Reads back the fields just written. AccountTask starts only when both are
                    // set, and it runs on a new thread so this setup is not held up by it.
                    if (storedClient != null) {
                        Deployment storedDeployment = activity.verifiedDeployment;
                        if (storedDeployment != null) {
                            new Thread(new AccountTask(null, activity, storedClient, storedDeployment, 0)).start();
                        }
                    }
                    activity.checkingMessage = "Halo SuperVPN servers are ready.";
                    Log.i("HaloUatProof",
                            "UAT_PROOF signed Halo deployment verified for Android");
                    // The activity starts setup with true, so checkSession runs (false skips it and
                    // shows no notice). The value becomes renewSignIn in kind 1, which
                    // decides whether the sign-in notice is shown.
                    boolean mustRenew = renewSignIn
                            && activity.checkSession(apiClient, deployment);
                    activity.runOnUiThread(
                            new SignInSetupTask(activity, mustRenew, 1));
                } catch (Exception error) {
                    activity.handleAuthError(error);
                }
                return;
            default:
                // setupInProgress is cleared even when the activity is finishing, while the view
                // updates below are skipped for a finishing or destroyed activity.
                activity.setupInProgress = false;
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    View googleButton = activity.googleSignInButton;
                    if (googleButton == null) { Intrinsics.throwUninitializedPropertyAccessException("googleSignInButton"); throw null; }
                    // Matches the Google button's click check: the button is enabled only when the
                    // client ID literal is not blank.
                    googleButton.setEnabled(!StringUtils.isBlank("<GOOGLE_OAUTH_CLIENT_ID>"));
                    View emailView = activity.emailView;
                    if (emailView == null) { Intrinsics.throwUninitializedPropertyAccessException("emailView"); throw null; }
                    emailView.setEnabled(true);
                    View signInButton = activity.signInButton;
                    if (signInButton == null) { Intrinsics.throwUninitializedPropertyAccessException("signInButton"); throw null; }
                    signInButton.setEnabled(true);
                    View reviewerSignInButton = activity.reviewerSignInButton;
                    if (reviewerSignInButton == null) { Intrinsics.throwUninitializedPropertyAccessException("reviewerSignInButton"); throw null; }
                    reviewerSignInButton.setEnabled(true);
                    activity.setLoading(false);
                    if (activity.recheckPending) {
                        // Without a session, the recheck is left pending and handleMissingSession
                        // takes over. Otherwise the flag is cleared and the elapsed time is saved.
                        if (activity.session == null) {
                            activity.handleMissingSession();
                        } else {
                            activity.recheckPending = false;
                            ConnectTimingStore timingStore = activity.timingStore.get();
                            // The elapsed milliseconds become seconds, so a recheck started 1,500
                            // ms ago gives 1.5 before formatting. The formatted value is stored
                            // under "recheck" with " s" appended, and a null format stores null
                            // for that key.
                            double seconds = (System.currentTimeMillis() - activity.recheckStartedAt) / 1000.0;
                            SharedPreferences.Editor editor = timingStore.timingPrefs.edit();
                            String formatted = UiFormats.formatOneDecimal(seconds);
                            editor.putString("recheck", formatted != null ? formatted.concat(" s") : null).apply();
                            activity.renderState();
                        }
                    }
                    // The notice wording depends on whether a connection is requested, and tells
                    // the user that the request is kept.
                    if (renewSignIn) {
                        activity.showNotice(activity.connectState().isConnectRequested()
                                ? "Sign in again to renew secure access. Your connection request is saved."
                                : "Sign in again to renew secure access.");
                    }
                    // setupFinished is set before updateButtons runs, so any check of it there
                    // sees setup as done.
                    activity.setupFinished = true;
                    activity.updateButtons();
                }
                return;
        }
    }
}
