/*
 * Runs one of six account-screen updates on a HaloAccountActivity, picked by mode when the task is
 * built and dispatched in run(). The three Object slots are cast back to different types in each
 * branch, so the constructor used must fill them to match the mode. Mode 2 syncs the entitlement
 * with the backend and then hands the result to a mode 3 task through runOnUiThread, which writes
 * it to the screen. Modes 0, 4 and the default branch first check with isActiveFlow that the flow
 * and session they were made for are still current. Mode 4 and the default branch install a new
 * session and reset purchase, plan and UAT state, and mode 1 starts a credential request.
 */
package app.halo.account;

import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import clock.Deployment;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.billing.PlaySubscriptionManager;

import app.halo.ApiClient;
import app.halo.BackendEntitlement;
import app.halo.GoogleSignInChallenge;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.halo.session.ContinuityProof;
import app.halo.session.AccountSession;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.AwaitingCodeStage;
import app.halo.session.FlowStage;
import app.halo.session.Session;
import app.halo.session.VerifyingStage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Executor;

public final class AccountUpdateTask implements Runnable {
    /**
     * Picks the branch in run(): values 0 to 4 have their own case, and anything else, such as the
     * 5 set by the second constructor, runs the default branch.
     */
    public final int mode;
    public final HaloAccountActivity activity;
    /**
     * The meaning of these slots depends on mode: payload is an AccountSession in 0 and 4, an
     * ApiClient in 1 and 2, a BackendEntitlement (possibly null) in 3 and a Deployment in the
     * default branch; activation holds a ContinuityProof, challenge, Activation or Ref.ObjectRef
     * in the same way.
     */
    public final Object payload;
    public final Object session;
    public final Object activation;

    /**
     * Builds a mode 4 task, which run() checks against isActiveFlow with this coordinator and
     * session before it touches the activity.
     */
    public AccountUpdateTask(HaloAccountActivity haloAccountActivity, AccountSession coordinator, Session session, c4.b providerResult, Set set, ApiClient apiClient, Deployment deploymentFacts) {
        this.mode = 4;
        this.activity = haloAccountActivity;
        this.payload = coordinator;
        this.session = session;
        this.activation = providerResult;
    }

    /**
     * Builds a task for the default branch. coordinatorRef is only read in run(), so it may be
     * filled after construction; if it is still empty then, run() throws an uninitialized-property
     * exception.
     */
    public AccountUpdateTask(HaloAccountActivity haloAccountActivity, Session session, Deployment deploymentFacts, Ref.ObjectRef coordinatorRef, ApiClient apiClient) {
        this.mode = 5;
        this.activity = haloAccountActivity;
        this.session = session;
        this.payload = deploymentFacts;
        this.activation = coordinatorRef;
    }

    /**
     * Takes the mode as given; mode 2 uses it to build the mode 3 task, passing an entitlement
     * that is null when the sync failed.
     */
    public AccountUpdateTask(HaloAccountActivity haloAccountActivity, Object entitlement, Object session, Object activation, int i) {
        this.mode = i;
        this.activity = haloAccountActivity;
        this.payload = entitlement;
        this.session = session;
        this.activation = activation;
    }

    /**
     * Builds the mode 2 task that syncs with the backend.
     */
    public AccountUpdateTask(ApiClient apiClient, Activation activation, HaloAccountActivity haloAccountActivity, Session session) {
        this.mode = 2;
        this.payload = apiClient;
        this.activation = activation;
        this.activity = haloAccountActivity;
        this.session = session;
    }

    @Override
    public final void run() {
        // obj receives the synced entitlement in mode 2 and stays null if the sync throws, which
        // mode 3 then treats as no result.
        Object obj = null;
        boolean ended = false;
        switch (mode) {
            case 0:
                HaloAccountActivity haloAccountActivity = activity;
                AccountSession coordinator = (AccountSession) payload;
                Session taskSession = (Session) session;
                ContinuityProof resolved = (ContinuityProof) activation;
                // A callback for a flow that has been replaced or a session that has changed does
                // nothing.
                if (haloAccountActivity.isActiveFlow(coordinator, taskSession)) {
                    View view = haloAccountActivity.prepareUatButton;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prepareUatButton");
                        view = null;
                    }
                    // The button comes back on whenever the flow is still active, even when the
                    // stage has moved past this proof.
                    view.setEnabled(true);
                    // This is an identity comparison: the proof is applied only if the
                    // coordinator's stage is still this exact object.
                    if (coordinator.stage == resolved) {
                        haloAccountActivity.applyAccountState(resolved);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                HaloAccountActivity haloAccountActivity1 = activity;
                ApiClient client = (ApiClient) payload;
                Deployment deployment = (Deployment) session;
                GoogleSignInChallenge challenge = (GoogleSignInChallenge) activation;
                String nonce = challenge.nonce;
                // The challenge's nonce goes into the single option of the request list.
                app.halo.compat.GoogleIdOption option = new app.halo.compat.GoogleIdOption(nonce);
                ArrayList list = new ArrayList<>();
                list.add(option);
                c0.p request = new c0.p(r3.e.h0(list));
                x1.i_2 credentialManager = haloAccountActivity1.credentialManager;
                if (credentialManager == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("credentialManager");
                    credentialManager = null;
                }
                // Each request gets a fresh cancellation signal, and the main executor makes the
                // result callback, which is given the activity, client, deployment and challenge,
                // run on the UI thread.
                CancellationSignal signal = new CancellationSignal();
                Executor executor = ContextCompat.getMainExecutor(haloAccountActivity1);
                credentialManager.l(haloAccountActivity1, request, signal, executor, new androidx.emoji2.text.w_2(haloAccountActivity1, client, deployment, challenge));
                return;
            case 2:
                HaloAccountActivity haloAccountActivity2 = activity;
                ApiClient apiClient = (ApiClient) payload;
                Activation activation2 = (Activation) activation;
                Session taskSession2 = (Session) session;
                try {
                    h4.e codePattern = ApiClient.CODE_PATTERN;
                    // A failure in resolveDeployment, the store check or syncAccount jumps to the
                    // catch, leaving obj null and ended false.
                    Deployment deploymentFacts = apiClient.resolveDeployment(null);
                    ActivationStore activationStore = haloAccountActivity2.activationStore;
                    if (activationStore == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("activationStore");
                        activationStore = null;
                    }
                    obj = apiClient.syncAccount(deploymentFacts, activation2, activationStore, taskSession2, null).entitlement;
                    // The backend answered: nothing active for an entitlement that lapsed here means
                    // it has ended.
                    ended = !EntitlementUtils.isAccessActiveNow((BackendEntitlement) obj) && EntitlementUtils.isStatusExpired(
                            haloAccountActivity2.activationStatus, haloAccountActivity2.expiresAt, Instant.now());
                } catch (Exception e) {
                    // The failure is only logged with its error code; the mode 3 task below still
                    // runs and does nothing more than clear the pending state.
                    Log.i("HaloUatProof", "Halo entitlement re-check deferred: ".concat(HaloAccountActivity.errorCodeOf(e)));
                }
                // Mode 3 is posted on success and on failure alike, so the consumed flag is always
                // cleared.
                haloAccountActivity2.runOnUiThread(new AccountUpdateTask(haloAccountActivity2, obj, taskSession2, activation2, 3));
                // This task is queued after the mode 3 task, so on the UI thread the entitlement
                // is applied before the expiry message is handled.
                if (ended) {
                    haloAccountActivity2.runOnUiThread(new ActivityMessageTask(haloAccountActivity2, null, 1));
                }
                return;
            case 3:
                HaloAccountActivity haloAccountActivity3 = activity;
                BackendEntitlement entitlement = (BackendEntitlement) payload;
                Session taskSession3 = (Session) session;
                Activation activation3 = (Activation) activation;
                TimeWindow appPreferences = haloAccountActivity3.recheckWindow;
                // With no entitlement, status and expiry are null and the guard below returns
                // after the shared cleanup.
                String status = entitlement != null ? entitlement.status : null;
                Instant expiresAt = entitlement != null ? entitlement.expiresAt : null;
                long currentTimeMillis = System.currentTimeMillis();
                // The consumed flag is cleared before every early return below.
                appPreferences.consumed = false;
                // The check has ended, and the notice checkSubscriptionExpiry showed for it goes.
                haloAccountActivity3.endNotice("Checking your subscription…");
                Set set = EntitlementUtils.ACTIVE_STATUSES;
                // Activity is judged against the wall clock when the task runs, not when the sync
                // finished.
                Instant now = Instant.ofEpochMilli(currentTimeMillis);
                Intrinsics.checkNotNullExpressionValue(now, "ofEpochMilli(...)");
                boolean active = EntitlementUtils.isStatusActive(status, expiresAt, now);
                // An active entitlement sets expiresAt to Long.MIN_VALUE and issuedAt to
                // 10000. This happens before the lifecycle checks, so it applies even when the
                // screen is gone.
                if (active) {
                    appPreferences.expiresAt = Long.MIN_VALUE;
                    appPreferences.issuedAt = 10000;
                }
                // The screen is updated only when there is an active entitlement, the activity is
                // alive and the activity's session is still the one the sync was run for.
                if (entitlement == null || !active || haloAccountActivity3.isFinishing() || haloAccountActivity3.isDestroyed() || !Intrinsics.areEqual(haloAccountActivity3.session, taskSession3)) {
                    return;
                }
                ActivationStore activationStore2 = haloAccountActivity3.activationStore;
                if (activationStore2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("activationStore");
                    activationStore2 = null;
                }
                Activation activation4 = activationStore2.current();
                // The stored current activation must still have the same id; if it was replaced or
                // cleared meanwhile, the result is dropped.
                if (Intrinsics.areEqual(activation4 != null ? activation4.activationId : null, activation3.activationId)) {
                    haloAccountActivity3.accountInfo = entitlement;
                    haloAccountActivity3.activationStatus = entitlement.status;
                    haloAccountActivity3.expiresAt = entitlement.expiresAt;
                    // The paywall's last message no longer applies to an active account.
                    haloAccountActivity3.lastMessage = null;
                    // Redraws the screen from the account fields set just above.
                    haloAccountActivity3.renderState();
                    return;
                }
                return;
            case 4:
                HaloAccountActivity haloAccountActivity4 = activity;
                AccountSession coordinator4 = (AccountSession) payload;
                Session taskSession4 = (Session) session;
                // The flow is checked twice: once before loading is turned off, and again after
                // isAccountEnding, because either check can fail independently.
                if (haloAccountActivity4.isActiveFlow(coordinator4, taskSession4)) {
                    HaloAccountActivity.setLoading(haloAccountActivity4, false, 3);
                    haloAccountActivity4.isFlowActive = false;
                    if (HaloAccountActivity.isAccountEnding() || !haloAccountActivity4.isActiveFlow(coordinator4, taskSession4)) {
                        return;
                    }
                    Session previous = haloAccountActivity4.session;
                    Set set4 = EntitlementPendingKeys.KEYS;
                    // True when the new session belongs to the same account as the previous one.
                    boolean sameAccount = previous != null && previous.accountId.equals(taskSession4.accountId) && previous.provider.equals(taskSession4.provider);
                    // sameAccount is computed from the previous session before it is
                    // replaced here. With no previous session it is false.
                    haloAccountActivity4.session = taskSession4;
                    haloAccountActivity4.isRefreshing = false;
                    // The subscription-ended message survives only when the same account (same
                    // accountId and provider) signs in again; for a new account, or any other
                    // message, it is cleared.
                    if (!sameAccount || !Intrinsics.areEqual(haloAccountActivity4.subscriptionMessage, "Your Halo SuperVPN subscription has ended. Renew to connect again.")) {
                        haloAccountActivity4.subscriptionMessage = null;
                    }
                    haloAccountActivity4.isBillingReady = false;
                    haloAccountActivity4.purchaseInFlight = false;
                    haloAccountActivity4.resetDialogState();
                    // For the same account the known status and expiry are kept, so the screen
                    // doesn't go blank; a different account never sees the previous one's
                    // entitlement.
                    if (!sameAccount) {
                        haloAccountActivity4.accountInfo = null;
                        haloAccountActivity4.activationStatus = null;
                        haloAccountActivity4.expiresAt = null;
                    }
                    // Plan selection is always reset, so it has to be chosen again for the new
                    // session.
                    haloAccountActivity4.selectedPlan = null;
                    haloAccountActivity4.selectedProductId = null;
                    haloAccountActivity4.plansById = r3.n_2.c;
                    View view2 = haloAccountActivity4.emailPanel;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("emailPanel");
                        view2 = null;
                    }
                    view2.setVisibility(View.GONE);
                    // This empty block waits until no other thread holds the accountFlow lock. It
                    // changes no state.
                    synchronized (haloAccountActivity4.accountFlow) {
                    }
                    // The subscription manager is closed and dropped; one for the new session has
                    // to be created later.
                    PlaySubscriptionManager playSubscriptionManager = haloAccountActivity4.playManager;
                    if (playSubscriptionManager != null) {
                        playSubscriptionManager.close();
                    }
                    haloAccountActivity4.playManager = null;
                    // The UAT receipt and both UAT buttons are hidden for the new session.
                    View view3 = haloAccountActivity4.uatReceiptView;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("uatReceiptView");
                        view3 = null;
                    }
                    view3.setVisibility(View.GONE);
                    View view4 = haloAccountActivity4.prepareUatButton;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prepareUatButton");
                        view4 = null;
                    }
                    view4.setVisibility(View.GONE);
                    View view5 = haloAccountActivity4.continueUatButton;
                    if (view5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("continueUatButton");
                        view5 = null;
                    }
                    view5.setVisibility(View.GONE);
                    // Only mode 4 ends in the message state; the default branch swaps the session
                    // without it.
                    haloAccountActivity4.enterMessageState(null);
                    return;
                }
                return;
            default:
                HaloAccountActivity haloAccountActivity5 = activity;
                Session taskSession5 = (Session) session;
                Deployment deploymentFacts2 = (Deployment) payload;
                Ref.ObjectRef coordinatorRef = (Ref.ObjectRef) activation;
                // The default branch goes on only while the active flow is awaiting or verifying a
                // code for this exact session and deployment; any other stage, or no flow, returns
                // at once.
                AccountSession otpFlowState = haloAccountActivity5.activeFlow;
                FlowStage stage = otpFlowState != null ? otpFlowState.stage : null;
                if (stage instanceof AwaitingCodeStage) {
                    AwaitingCodeStage awaiting = (AwaitingCodeStage) stage;
                    if (!Intrinsics.areEqual(awaiting.session, taskSession5) || !Intrinsics.areEqual(awaiting.deployment, deploymentFacts2)) {
                        return;
                    }
                } else if (stage instanceof VerifyingStage) {
                    VerifyingStage verifying = (VerifyingStage) stage;
                    if (!Intrinsics.areEqual(verifying.session, taskSession5) || !verifying.deployment.equals(deploymentFacts2)) {
                        return;
                    }
                } else {
                    return;
                }
                // The coordinator is read from the shared reference only now, after the stage
                // checks have passed.
                Object coordinatorValue = coordinatorRef.element;
                if (coordinatorValue == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinator");
                    coordinatorValue = null;
                }
                AccountSession coordinator5 = (AccountSession) coordinatorValue;
                HaloAccountActivity.prepareStatics();
                // After this check the same session swap and reset as in mode 4 follow, but
                // loading, isFlowActive and the message state are left as they are.
                if (!HaloAccountActivity.isAccountEnding() && haloAccountActivity5.isActiveFlow(coordinator5, taskSession5)) {
                    Session previous2 = haloAccountActivity5.session;
                    Set set5 = EntitlementPendingKeys.KEYS;
                    boolean sameAccount = previous2 != null && previous2.accountId.equals(taskSession5.accountId) && previous2.provider.equals(taskSession5.provider);
                    haloAccountActivity5.session = taskSession5;
                    haloAccountActivity5.isRefreshing = false;
                    if (!sameAccount || !Intrinsics.areEqual(haloAccountActivity5.subscriptionMessage, "Your Halo SuperVPN subscription has ended. Renew to connect again.")) {
                        haloAccountActivity5.subscriptionMessage = null;
                    }
                    haloAccountActivity5.isBillingReady = false;
                    haloAccountActivity5.purchaseInFlight = false;
                    haloAccountActivity5.resetDialogState();
                    if (!sameAccount) {
                        haloAccountActivity5.accountInfo = null;
                        haloAccountActivity5.activationStatus = null;
                        haloAccountActivity5.expiresAt = null;
                    }
                    haloAccountActivity5.selectedPlan = null;
                    haloAccountActivity5.selectedProductId = null;
                    haloAccountActivity5.plansById = r3.n_2.c;
                    View view6 = haloAccountActivity5.emailPanel;
                    if (view6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("emailPanel");
                        view6 = null;
                    }
                    view6.setVisibility(View.GONE);
                    synchronized (haloAccountActivity5.accountFlow) {
                    }
                    PlaySubscriptionManager playManager = haloAccountActivity5.playManager;
                    if (playManager != null) {
                        playManager.close();
                    }
                    haloAccountActivity5.playManager = null;
                    View view7 = haloAccountActivity5.uatReceiptView;
                    if (view7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("uatReceiptView");
                        view7 = null;
                    }
                    view7.setVisibility(View.GONE);
                    View view8 = haloAccountActivity5.prepareUatButton;
                    if (view8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("prepareUatButton");
                        view8 = null;
                    }
                    view8.setVisibility(View.GONE);
                    View view9 = haloAccountActivity5.continueUatButton;
                    if (view9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("continueUatButton");
                        view9 = null;
                    }
                    view9.setVisibility(View.GONE);
                }
                return;
        }
    }
}
