/*
 * Applies the result of an account or subscription check to HaloAccountActivity, but only if
 * isSessionValid still accepts the flow and session. It installs the new session and keeps account
 * details only when the account and deployment are unchanged. It also clears plan selection,
 * billing and dialog state, closes any Play subscription manager and hides the email and UAT
 * views. It always finishes by entering a message state with errorMessage. On success it also
 * clears the check cache and account details.
 */
package app.halo.account;

import android.view.View;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.billing.PlaySubscriptionManager;

import app.halo.AccountEmails;
import app.halo.rules.EmailRules;
import app.halo.session.AccountSession;
import app.halo.session.Session;

import java.util.Set;

public final class SubscriptionStateUpdater implements Runnable {
    public final HaloAccountActivity activity;
    public final AccountSession flow;
    public final Session session;
    public final String email;
    public final boolean succeeded;
    public final String errorMessage;

    public SubscriptionStateUpdater(HaloAccountActivity activity, AccountSession flow, Session session, String email, boolean succeeded, String errorMessage) {
        this.activity = activity;
        this.flow = flow;
        this.session = session;
        this.email = email;
        this.succeeded = succeeded;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        HaloAccountActivity activity = this.activity;
        AccountSession flow = this.flow;
        Session session = this.session;
        String email = this.email;
        boolean succeeded = this.succeeded;
        String errorMessage = this.errorMessage;
        // Stops at once if isSessionValid rejects this flow and session, so a result the activity
        // no longer accepts changes nothing.
        if (!activity.isSessionValid(flow, session)) {
            return;
        }

        // Restricted or reviewer emails trigger resetState before anything else, with a flag
        // saying whether the email is a reviewer address.
        if (EmailRules.isRestricted(email) || AccountEmails.isReviewerEmail(email)) {
            HaloAccountActivity.resetState(activity, AccountEmails.isReviewerEmail(email), 1);
        }

        Session previousSession = activity.session;
        Set knownKeys = EntitlementPendingKeys.KEYS;
        c4.i_2.e(session, "current");

        // The account counts as unchanged only if a previous session exists and both accountId and
        // deploymentId are equal. For example, the same accountId with another deploymentId counts
        // as a change and clears the account details below.
        boolean matchesCurrentSession = true;
        if (!(previousSession != null && previousSession.accountId.equals(session.accountId) && previousSession.deploymentId.equals(session.deploymentId))) {
            matchesCurrentSession = false;
        }

        // isRefreshing stays false during the resets below and is set back to true just before the
        // message state is entered.
        activity.session = session;
        activity.isRefreshing = false;

        // The ended-subscription message survives only when the session is unchanged. Any other
        // message, and every message after a session change, is cleared.
        if (!matchesCurrentSession || !c4.i_2.a(activity.subscriptionMessage, "Your Halo SuperVPN subscription has ended. Renew to connect again.")) {
            activity.subscriptionMessage = null;
        }
        activity.isBillingReady = false;
        activity.purchaseInFlight = false;
        activity.resetDialogState();

        if (!matchesCurrentSession) {
            activity.accountInfo = null;
            activity.activationStatus = null;
            activity.expiresAt = null;
        }
        activity.selectedPlan = null;
        activity.selectedProductId = null;
        activity.plansById = r3.n_2.c;
        View view = activity.emailPanel;
        if (view == null) {
            c4.i_2.g("emailPanel");
            throw null;
        }
        view.setVisibility(View.GONE);
        // Waits until the lock is free.
        synchronized (activity.accountFlow) {
        }
        PlaySubscriptionManager manager = activity.playManager;
        if (manager != null) {
            manager.close();
        }
        activity.playManager = null;
        View receiptView = activity.uatReceiptView;
        // Like each view lookup here, a missing view ends in throw null, a NullPointerException,
        // and the remaining resets are not reached.
        if (receiptView == null) {
            c4.i_2.g("uatReceiptView");
            throw null;
        }
        receiptView.setVisibility(View.GONE);
        View prepareButton = activity.prepareUatButton;
        if (prepareButton == null) {
            c4.i_2.g("prepareUatButton");
            throw null;
        }
        prepareButton.setVisibility(View.GONE);
        View continueButton = activity.continueUatButton;
        if (continueButton == null) {
            c4.i_2.g("continueUatButton");
            throw null;
        }
        continueButton.setVisibility(View.GONE);

        if (succeeded) {
            // A successful result clears cached checks and account details even when the session
            // was unchanged.
            activity.getCheckCache().clear();
            activity.accountInfo = null;
            activity.activationStatus = null;
            activity.expiresAt = null;
        }

        // The message is shown by enterMessageState in both outcomes. It is kept as subscriptionMessage
        // only on success.
        activity.isRefreshing = true;
        activity.subscriptionMessage = succeeded ? errorMessage : null;
        activity.enterMessageState(errorMessage);
    }
}
