/*
 * Routes taps from several controls on the account screen to HaloAccountActivity, with the kind
 * fixed at construction choosing the action. Kinds 0 to 3 open the account portal, start a
 * connection, flip reviewer password visibility and sign in as reviewer. Any other kind acts as a
 * staged primary button: it checks the connection, starts Google sign-in or launches a purchase,
 * depending on how far the activity's state has got.
 */
package app.halo.account;

import android.view.View;
import android.widget.TextView;

import app.halo.ApiClient;

import clock.Deployment;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.jvm.internal.Intrinsics;

import text.StringUtils;

/**
 * Click listener used in HaloAccountActivity.
 */
public final class AccountActionClickListener implements View.OnClickListener {
    public final HaloAccountActivity activity;
    public final int kind;

    public AccountActionClickListener(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.openLink("https://account-portal.example/account");
                break;
            case 1:
                activity.startConnect(true);
                break;
            case 2:
                TextView reviewerPasswordView = activity.reviewerPasswordView;
                // An unset view throws instead of being skipped. The flag passed on is true when
                // the password is currently hidden, so each tap toggles it.
                if (reviewerPasswordView == null) { Intrinsics.throwUninitializedPropertyAccessException("reviewerPasswordView"); throw null; }
                // 129 is a text input whose password characters are hidden.
                activity.setPasswordVisible(reviewerPasswordView.getInputType() == 129);
                break;
            case 3:
                activity.signInWithReviewer();
                break;
            default:
                // Steps follow what is still missing. Without a client or verified deployment the
                // connection is rechecked, without a session Google sign-in starts, and without a
                // selected plan the connection is checked again. Only then is a purchase launched.
                ApiClient apiClient = activity.apiClient;
                Deployment deployment = activity.verifiedDeployment;
                if (apiClient == null || deployment == null) {
                    activity.checkConnection();
                } else if (activity.session == null) {
                    if (StringUtils.isBlank("<GOOGLE_OAUTH_CLIENT_ID>")) {
                        activity.showNotice("Google sign-in is not configured for this Halo SuperVPN build.");
                    } else {
                        View googleButton = activity.googleSignInButton;
                        if (googleButton == null) { Intrinsics.throwUninitializedPropertyAccessException("googleSignInButton"); throw null; }
                        // The button is disabled before the background sign-in is queued, so
                        // further taps do nothing until other code enables it again.
                        googleButton.setEnabled(false);
                        activity.backgroundExecutor
                                .execute(new HaloAccountRunnable(apiClient, deployment, activity, 0));
                    }
                } else if (activity.selectedPlan == null) {
                    activity.checkConnection();
                } else {
                    activity.launchPurchaseFlow();
                }
                break;
        }
    }
}
