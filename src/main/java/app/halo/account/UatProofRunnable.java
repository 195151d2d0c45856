/*
 * Runs steps of the UAT proof flow selected by kind. Kinds 4 and 5 ask the AccountSession to
 * prepare a continuity proof or create an activation, then post AccountUpdateTask or UatRunnable
 * on success, or kind 1 or kind 0 of this class on failure. Kinds 0 and 1 re-enable the matching
 * button, reapply the account's activation and show a failure notice. Kind 2 adopts a new session
 * and resets purchase and plan state, and kind 3 clears cached check results and account details.
 * Kinds 0 to 3 do nothing when isSessionValid rejects the account and session pair.
 */
package app.halo.account;

import android.util.Log;
import android.view.View;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.billing.PlaySubscriptionManager;

import app.halo.session.AccountActivation;
import app.halo.session.AccountSession;
import app.halo.session.ContinuityProof;
import app.halo.session.Session;
import runtime.Checks;
import state.UiState;

import java.util.Set;

public final class UatProofRunnable implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final AccountSession account;
    public final Session session;

    public UatProofRunnable(HaloAccountActivity haloAccountActivity, AccountSession accountSession,
            Session session, int i) {
        this.kind = i;
        this.activity = haloAccountActivity;
        this.account = accountSession;
        this.session = session;
    }

    @Override
    public final void run() {
        boolean sameAccount;
        HaloAccountActivity activity = this.activity;
        AccountSession account = this.account;
        Session session = this.session;
        switch (this.kind) {
            case 0:
                if (!activity.isSessionValid(account, session)) {
                    return;
                }
                View continueButton = activity.continueUatButton;
                if (continueButton == null) {
                    Checks.uninitialized("continueUatButton");
                    throw null;
                }
                continueButton.setEnabled(true);
                // The account's current activation is reapplied before the notice, so the state
                // shown matches that activation.
                activity.applyAccountState(account.activation);
                activity.showNotice("Halo SuperVPN couldn’t verify the issued UAT entitlement. Please try again.");
                return;
            case 1:
                if (!activity.isSessionValid(account, session)) {
                    return;
                }
                View prepareButton = activity.prepareUatButton;
                if (prepareButton == null) {
                    Checks.uninitialized("prepareUatButton");
                    throw null;
                }
                prepareButton.setEnabled(true);
                activity.applyAccountState(account.activation);
                activity.showNotice("Halo SuperVPN couldn’t complete the continuity proof. Please try again.");
                return;
            case 2:
                if (activity.isSessionValid(account, session)) {
                    Session originalSession = activity.session;
                    Set set = EntitlementPendingKeys.KEYS;
                    Checks.checkNotNullParameter(session, "current");
                    // The same account means equal accountId and equal productId; a null previous
                    // session counts as different. The comparison has to run before the new
                    // session is stored, because it needs the old one.
                    if (originalSession != null && originalSession.accountId.equals(session.accountId) && originalSession.productId.equals(session.productId)) {
                        sameAccount = true;
                    } else {
                        sameAccount = false;
                    }
                    activity.session = session;
                    activity.isRefreshing = false;
                    // The subscription-ended message survives only when the account is unchanged.
                    // Switching to another account clears it, and any other message is cleared
                    // either way.
                    if (!sameAccount || !Checks.areEqual(activity.subscriptionMessage, "Your Halo SuperVPN subscription has ended. Renew to connect again.")) {
                        activity.subscriptionMessage = null;
                    }
                    activity.isBillingReady = false;
                    activity.purchaseInFlight = false;
                    activity.resetDialogState();
                    // Account details, status and expiry are kept for the same account and cleared
                    // for a different one; the plan selection below is cleared in both cases.
                    if (!sameAccount) {
                        activity.accountInfo = null;
                        activity.activationStatus = null;
                        activity.expiresAt = null;
                    }
                    activity.selectedPlan = null;
                    activity.selectedProductId = null;
                    activity.plansById = UiState.EMPTY;
                    // The views are checked in turn: emailPanel, uatReceiptView, prepareUatButton,
                    // continueUatButton. A null view ends the path at its uninitialized check,
                    // after the views before it have already been hidden.
                    View view = activity.emailPanel;
                    if (view != null) {
                        view.setVisibility(View.GONE);
                        // The empty block acquires and releases the accountFlow monitor, so this
                        // step waits for any thread currently holding it.
                        synchronized (activity.accountFlow) {
                        }
                        // The billing manager is closed and dropped, so a later step has to create
                        // a new one.
                        PlaySubscriptionManager playSubscriptionManager = activity.playManager;
                        if (playSubscriptionManager != null) {
                            playSubscriptionManager.close();
                        }
                        activity.playManager = null;
                        View view2 = activity.uatReceiptView;
                        if (view2 != null) {
                            view2.setVisibility(View.GONE);
                            View view3 = activity.prepareUatButton;
                            if (view3 != null) {
                                view3.setVisibility(View.GONE);
                                View view4 = activity.continueUatButton;
                                if (view4 != null) {
                                    view4.setVisibility(View.GONE);
                                    activity.showNotice("Checking your signed Halo SuperVPN entitlement…");
                                    return;
                                }
                                Checks.uninitialized("continueUatButton");
                                throw null;
                            }
                            Checks.uninitialized("prepareUatButton");
                            throw null;
                        }
                        Checks.uninitialized("uatReceiptView");
                        throw null;
                    }
                    Checks.uninitialized("emailPanel");
                    throw null;
                }
                return;
            case 3:
                if (activity.isSessionValid(account, session)) {
                    // Clears the check cache along with the account details, but leaves the
                    // session and plan state untouched.
                    activity.getCheckCache().clear();
                    activity.accountInfo = null;
                    activity.activationStatus = null;
                    activity.expiresAt = null;
                    return;
                }
                return;
            case 4:
                try {
                    // The proof is prepared in run itself. On success it goes to AccountUpdateTask
                    // kind 0 with the same account and session; on failure the error code is
                    // logged under HaloUatProof and kind 1 is posted.
                    ContinuityProof prepared = account.prepareContinuityProof();
                    activity.runOnUiThread(new AccountUpdateTask(activity, account, session, prepared, 0));
                    return;
                } catch (Exception e2) {
                    Log.i("HaloUatProof", "UAT continuity preparation stopped: ".concat(HaloAccountActivity.errorCodeOf(e2)));
                    activity.runOnUiThread(new UatProofRunnable(activity, account, session, 1));
                    return;
                }
            default:
                try {
                    // On success the activation goes to UatRunnable kind 0, which applies it only
                    // if the flow still holds it; on failure kind 0 of this class is posted.
                    AccountActivation uatKey = account.createActivation();
                    activity.runOnUiThread(new UatRunnable(activity, account, session, uatKey, 0));
                    return;
                } catch (Exception e) {
                    Log.i("HaloUatProof", "UAT continuation stopped: ".concat(HaloAccountActivity.errorCodeOf(e)));
                    activity.runOnUiThread(new UatProofRunnable(activity, account, session, 0));
                    return;
                }
        }
    }

    /**
     * Same as the first constructor with the first two parameters swapped.
     */
    public UatProofRunnable(AccountSession accountSession, HaloAccountActivity haloAccountActivity,
            Session session, int i) {
        this.kind = i;
        this.account = accountSession;
        this.activity = haloAccountActivity;
        this.session = session;
    }
}
