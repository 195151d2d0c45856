/*
 * Runs one short UI step on HaloAccountActivity, chosen by an integer code fixed when the runner
 * is built. The steps re-enable sign-in buttons, show notices, clear busy flags, restore or redraw
 * the screen, start account checks or reset the account, and they read and write the activity's
 * fields directly. Several codes first return when the activity is finishing or destroyed, so a
 * step that runs after teardown leaves the screen alone. Because it calls setEnabled and other
 * view methods, run() must execute on the thread that owns those views, as Android requires.
 */
package app.halo.account;

import android.view.View;

import com.lightningflow.halo.HaloAccountActivity;

public final class ActivityActionRunner implements Runnable {
    /**
     * Chooses the branch in run(). Codes 0 to 23 have their own cases. Any other value reaches
     * default, which, like cases 6 and 23, only re-enables googleSignInButton.
     */
    public final int action;
    /**
     * Shared target of every step; run() changes this activity's fields and views in place and
     * keeps no state of its own.
     */
    public final HaloAccountActivity activity;

    public ActivityActionRunner(HaloAccountActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                HaloAccountActivity activity = this.activity;
                // Same guard as cases 14 and 21: after finish() or destruction, restoreContent is
                // not called at all.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                activity.restoreContent();
                return;
            case 1:
                // Cases 1 and 13 are identical and only clear passkeyBusy.
                this.activity.passkeyBusy = false;
                return;
            case 2:
                HaloAccountActivity activity2 = this.activity;
                activity2.showNotice("Passkey sign-in is currently unavailable.");
                return;
            // Cases 3, 4 and 5 do the same thing: each ends the reviewer sign-in busy state
            // through setReviewerSignInBusy(false).
            case 3:
                HaloAccountActivity activity3 = this.activity;
                activity3.setReviewerSignInBusy(false);
                return;
            case 4:
                HaloAccountActivity activity4 = this.activity;
                activity4.setReviewerSignInBusy(false);
                return;
            case 5:
                HaloAccountActivity activity5 = this.activity;
                activity5.setReviewerSignInBusy(false);
                return;
            case 6:
                View view = this.activity.googleSignInButton;
                // A null googleSignInButton is not skipped. The else branch ends in throw null,
                // which raises a NullPointerException, and every button lookup in this class
                // follows that pattern.
                if (view != null) {
                    view.setEnabled(true);
                    return;
                } else {
                    c4.i_2.g("googleSignInButton");
                    throw null;
                }
            case 7:
                HaloAccountActivity activity6 = this.activity;
                ReadyGatedLayout actionButton = activity6.signInButton;
                // Email sign-in is re-enabled together with the notice to open the emailed link,
                // so the button works again while that notice is on screen.
                if (actionButton != null) {
                    actionButton.setEnabled(true);
                    activity6.showNotice("Open the Halo SuperVPN sign-in link sent to your email.");
                    return;
                } else {
                    c4.i_2.g("signInButton");
                    throw null;
                }
            case 8:
                ReadyGatedLayout actionButton2 = this.activity.signInButton;
                if (actionButton2 != null) {
                    actionButton2.setEnabled(true);
                    return;
                } else {
                    c4.i_2.g("signInButton");
                    throw null;
                }
            case 9:
                HaloAccountActivity activity7 = this.activity;
                activity7.showNotice("Email sign-in is currently unavailable.");
                return;
            case 10:
                HaloAccountActivity activity8 = this.activity;
                activity8.showNotice("Enter a valid email address.");
                return;
            case 11:
                HaloAccountActivity activity9 = this.activity;
                View view2 = activity9.googleSignInButton;
                // The Google button is enabled again before the notice, so the user can retry at
                // once from the same screen.
                if (view2 != null) {
                    view2.setEnabled(true);
                    activity9.showNotice("Google sign-in was not completed. You can try again without changing your Halo account.");
                    return;
                } else {
                    c4.i_2.g("googleSignInButton");
                    throw null;
                }
            case 12:
                HaloAccountActivity activity10 = this.activity;
                activity10.showNotice("Halo SuperVPN account sign-in failed");
                return;
            case 13:
                this.activity.passkeyBusy = false;
                return;
            case 14:
                HaloAccountActivity activity11 = this.activity;
                if (activity11.isFinishing() || activity11.isDestroyed()) return;
                activity11.renderState();
                return;
            // Content is restored, then hidden. With a pending refresh, the message becomes screen
            // state through lastMessage and subscriptionMessage. Otherwise it is only a notice.
            case 15:
                HaloAccountActivity activity12 = this.activity;
                activity12.restoreContent();
                activity12.setProgressVisible(false);
                if (activity12.hasPendingRefresh) {
                    activity12.lastMessage = "Subscribed with another Halo account. This subscription belongs to the Halo account you subscribed with. Sign in with that account.";
                    activity12.subscriptionMessage = "Subscribed with another Halo account. This subscription belongs to the Halo account you subscribed with. Sign in with that account.";
                    activity12.purchaseInFlight = false;
                    activity12.renderState();
                    return;
                } else {
                    activity12.showNotice("Subscribed with another Halo account. This subscription belongs to the Halo account you subscribed with. Sign in with that account.");
                    return;
                }
            case 16:
                HaloAccountActivity activity13 = this.activity;
                // Both in-flight flags are cleared before the layout comes back, so nothing
                // redrawn from them shows a check or a purchase still running.
                activity13.checkInProgress = false;
                activity13.purchaseInFlight = false;
                activity13.restoreContent();
                activity13.setProgressVisible(false);
                View view3 = activity13.subscribeButton;
                if (view3 == null) {
                    c4.i_2.g("subscribeButton");
                    throw null;
                }
                // Subscribe and restore end up disabled on every path through this case. Only the
                // sign-in buttons depend on verifiedDeployment.
                view3.setEnabled(false);
                View view4 = activity13.restoreButton;
                if (view4 == null) {
                    c4.i_2.g("restoreButton");
                    throw null;
                }
                view4.setEnabled(false);
                // Without verifiedDeployment, both sign-in buttons are disabled and the Google button is
                // left as it was.
                if (activity13.verifiedDeployment == null) {
                    // completingSignInLink is cleared only in this branch. With a deployment
                    // present, it keeps whatever value it had.
                    activity13.completingSignInLink = false;
                    ReadyGatedLayout actionButton3 = activity13.signInButton;
                    if (actionButton3 == null) {
                        c4.i_2.g("signInButton");
                        throw null;
                    }
                    actionButton3.setEnabled(false);
                    ReadyGatedLayout actionButton4 = activity13.reviewerSignInButton;
                    if (actionButton4 != null) {
                        actionButton4.setEnabled(false);
                    } else {
                        c4.i_2.g("reviewerSignInButton");
                        throw null;
                    }
                } else {
                    ReadyGatedLayout actionButton5 = activity13.signInButton;
                    if (actionButton5 == null) {
                        c4.i_2.g("signInButton");
                        throw null;
                    }
                    actionButton5.setEnabled(true);
                    ReadyGatedLayout actionButton6 = activity13.reviewerSignInButton;
                    if (actionButton6 == null) {
                        c4.i_2.g("reviewerSignInButton");
                        throw null;
                    }
                    actionButton6.setEnabled(true);
                    View view5 = activity13.googleSignInButton;
                    if (view5 != null) {
                        // The Google button's state comes from the negated result of h4.f_2.r0 on
                        // a fixed client-id string, not from the deployment itself.
                        view5.setEnabled(!h4.f_2.r0("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"));
                    } else {
                        c4.i_2.g("googleSignInButton");
                        throw null;
                    }
                }
                // Reached only when every button looked up above exists. The notice is
                // checkingMessage in both branches.
                activity13.showNotice(activity13.checkingMessage);
                return;
            case 17:
                HaloAccountActivity activity14 = this.activity;
                // maybeCheckAccount runs only when handleSessionError returns false, and a true
                // result ends the step. Case 22 calls maybeCheckAccount without this check.
                if (!activity14.handleSessionError()) {
                    activity14.maybeCheckAccount();
                    return;
                }
                return;
            case 18:
                HaloAccountActivity activity15 = this.activity;
                // Needs a live activity and a pending refresh. Only then is lastError set and the
                // screen redrawn to show it.
                if (activity15.isFinishing() || activity15.isDestroyed() || !activity15.hasPendingRefresh) {
                    return;
                }
                activity15.lastError = "Protection is off.";
                activity15.renderState();
                return;
            case 19:
                HaloAccountActivity activity16 = this.activity;
                // Returns when regionSettingsRequested is already set, a formatter exists, a status request
                // is pending, or no refresh is pending. Because regionSettingsRequested is set before
                // requestRegionSettings, the refresh starts at most once.
                if (activity16.regionSettingsRequested || activity16.regionSettings != null || activity16.statusRequestPending || !activity16.hasPendingRefresh) {
                    return;
                }
                // buildScreenState runs even when the session is not ready. In that case
                // regionSettingsRequested stays false, so a later run of case 19 can pass the
                // guard again and retry.
                activity16.buildScreenState();
                if (activity16.isSessionReady()) {
                    activity16.regionSettingsRequested = true;
                    activity16.requestRegionSettings(null);
                    return;
                }
                return;
            case 20:
                // Delegates to a static method of the activity, with no finishing or destroyed
                // check in this case.
                HaloAccountActivity.resumePendingWork(this.activity);
                return;
            case 21:
                HaloAccountActivity activity17 = this.activity;
                // resetAccount is skipped once the activity is finishing or destroyed, like the
                // redraw in case 14.
                if (activity17.isFinishing() || activity17.isDestroyed()) return;
                activity17.resetAccount();
                return;
            case 22:
                HaloAccountActivity activity18 = this.activity;
                activity18.maybeCheckAccount();
                return;
            case 23:
                View view6 = this.activity.googleSignInButton;
                if (view6 != null) {
                    view6.setEnabled(true);
                    return;
                } else {
                    c4.i_2.g("googleSignInButton");
                    throw null;
                }
            default:
                View view7 = this.activity.googleSignInButton;
                if (view7 != null) {
                    view7.setEnabled(true);
                    return;
                } else {
                    c4.i_2.g("googleSignInButton");
                    throw null;
                }
        }
    }
}
