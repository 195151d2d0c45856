/*
 * Drives the app's only screen and owns the state every sign-in, billing and VPN step reads and
 * writes. onCreate builds the views in code and starts a setup thread; background steps on
 * backgroundExecutor or plain threads report back through runOnUiThread or mainHandler, and state
 * changes end in renderState, which rebuilds the signed-in section from buildScreenState. session,
 * apiClient, verifiedDeployment and activeFlow are volatile because those threads read them
 * directly. Most actions first need setup done (apiClient and verifiedDeployment set) and a
 * session; without them they return, retry setup or reset to sign-in.
 */
package com.lightningflow.halo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Ref;

import app.callback.DispatchTask;
import app.halo.ApiClient;
import app.halo.ApiException;
import app.halo.BackendEntitlement;
import app.halo.HaloException;
import app.halo.HaloRegionPreference;
import app.halo.HaloRegionSettings;
import app.halo.account.AccountActionClickListener;
import app.halo.account.AccountActionContinuation;
import app.halo.account.AccountTask;
import app.halo.account.ActivityActionRunner;
import app.halo.account.ActivityFlagAction;
import app.halo.account.ActivityResultHandler;
import app.halo.account.ActivityServiceFactory;
import app.halo.account.AuthRunnable;
import app.halo.account.ButtonPaddingListener;
import app.halo.account.ClickHandler;
import app.halo.account.ConnectionRetryTask;
import app.halo.account.DeleteAccountDialogListener;
import app.halo.account.DeviceContinuityTask;
import app.halo.account.EntitlementPendingKeys;
import app.halo.account.EntitlementUtils;
import app.halo.account.HaloAccountRunnable;
import app.halo.account.HaloAccountTask;
import app.halo.account.HaloSignInRunnable;
import app.halo.account.InputFieldWatcher;
import app.halo.account.ReadyGatedLayout;
import app.halo.account.RecoveryClickListener;
import app.halo.account.RegionSettingsRunnable;
import app.halo.account.SignInEditorActionListener;
import app.halo.account.SignInSetupTask;
import app.halo.account.SqliteEventStoreWork;
import app.halo.account.SubscriptionStateUpdater;
import app.halo.account.TimeWindow;
import app.halo.account.VpnCallbackAdapter;
import app.halo.account.VpnConnectWork;
import app.halo.common.HaloSupportUtils;
import app.halo.ui.ActionClickListener;
import app.halo.ui.TaskClickListener;
import app.halo.ui.Actions;
import app.halo.ui.ConnectTimingStore;
import app.halo.ui.ConnectionFailure;
import app.halo.ui.HaloPalette;
import app.halo.ui.HaloTrustRow;
import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;
import app.halo.ui.LegalLinkAction;
import app.halo.ui.LinkOpenAction;
import app.halo.ui.LoadState;
import app.halo.ui.PaywallActions;
import app.halo.ui.ProtectionState;
import app.halo.ui.ProtectionUiModel;
import app.halo.ui.RegionPickerDialog;
import app.halo.ui.SettingsActions;
import app.halo.ui.SettingsStore;
import app.halo.ui.ShieldView;
import app.halo.ui.StageCopy;
import app.halo.ui.StatusLevel;
import app.halo.ui.SubscriptionPlanUiModel;
import app.halo.ui.SupportLinkAction;
import app.halo.ui.ToggleListener;
import app.halo.ui.VpnConsentDialog;

import clock.Deployment;

import com.android.billingclient.api.Purchase;
import com.lightningflow.halo.billing.PlaySubscriptionManager;
import com.lightningflow.halo.vpn.HaloVpnService;

import vpn.internal.ConnectIntentStore;
import vpn.internal.ConnectionPreferencesStore;
import vpn.internal.DisclosureStore;
import vpn.internal.KillSwitchStore;
import vpn.internal.LockdownMode;
import vpn.internal.LockdownPreferences;

import app.halo.session.AccountActivation;
import app.halo.session.AccountFlow;
import app.halo.session.AccountSession;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.CheckCache;
import app.halo.session.ContinuityProof;
import app.halo.session.DeletionState;
import app.halo.session.Session;
import app.halo.session.SessionStore;

import connect.PendingConnect;

import session.LogoutResult;

import util.StoreProvider;

/**
 * The one screen of the app: sign-in, protection status, settings, diagnostics and the paywall.
 * Its views are built in code. The R8-merged classes in app.halo.account and app.halo.ui hold the
 * screen's callbacks and background steps; this class holds the state they read and write.
 * Background steps reach the screen only through runOnUiThread.
 */
public final class HaloAccountActivity extends Activity {

    // ---------------------------------------------------------------------------------------
    // Statics

    /** The message kept across a re-sign-in of the same account (AccountUpdateTask). */
    public static final String SUBSCRIPTION_ENDED_MESSAGE =
            "Your Halo SuperVPN subscription has ended. Renew to connect again.";

    /** The deployment metadata that names the Play subscription products. */
    public static final String METADATA_SUBSCRIPTION_PRODUCTS = "subscription_products";

    /**
     * The request code passed to startActivityForResult for Android's VPN consent;
     * onActivityResult hands only results carrying this code to ActivityResultHandler.
     */
    private static final int REQUEST_VPN_PERMISSION = 0x4856;
    /**
     * The shape errorCodeOf accepts as a code: a lowercase letter, up to 95 more lowercase
     * letters, digits or underscores, and an optional colon suffix of 1 to 64 characters.
     * halo_deployment_invalid matches; a sentence with spaces or capitals does not.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("^[a-z][a-z0-9_]{0,95}(:[A-Za-z0-9_.-]{1,64})?$");

    // ---------------------------------------------------------------------------------------
    // Lazy stores (ActivityServiceFactory kinds 0 to 9)

    public final Lazy palette = LazyKt.lazy(new ActivityServiceFactory(this, 0));
    private final Lazy connectTimingStore = LazyKt.lazy(new ActivityServiceFactory(this, 1));
    /**
     * A Supplier view of the same lazy store for callers that take a Supplier; the store is still
     * created only on the first get.
     */
    public final Supplier<ConnectTimingStore> timingStore = () -> (ConnectTimingStore) connectTimingStore.getValue();
    public final Lazy checkCache = LazyKt.lazy(new ActivityServiceFactory(this, 2));
    /** The pending sign-out store ("halo_pending_sign_out_v1"). */
    public final StoreProvider pendingSignOutStore = new StoreProvider(new ActivityServiceFactory(this, 3));
    /**
     * Each store is created on its first getValue by the matching ActivityServiceFactory kind, so
     * a path that never touches one never opens it.
     */
    public final Lazy connectionPreferencesStore = LazyKt.lazy(new ActivityServiceFactory(this, 4));
    public final Lazy killSwitchStore = LazyKt.lazy(new ActivityServiceFactory(this, 5));
    public final Lazy lockdownPreferences = LazyKt.lazy(new ActivityServiceFactory(this, 6));
    public final Lazy connectIntentStore = LazyKt.lazy(new ActivityServiceFactory(this, 7));
    public final Lazy disclosureStore = LazyKt.lazy(new ActivityServiceFactory(this, 8));
    /** The magic-link request record (RequestStore). */
    public final Lazy linkRequestStore = LazyKt.lazy(new ActivityServiceFactory(this, 9));

    // ---------------------------------------------------------------------------------------
    // Backend, account and flow state

    /** The backend client. */
    public volatile ApiClient apiClient;
    /** The verified deployment. */
    public volatile Deployment verifiedDeployment;
    /**
     * The account flow this screen runs now; resetAccount swaps in a new one, and because
     * isActiveFlow compares by identity, results of a flow started for an earlier session are
     * dropped.
     */
    public volatile AccountSession activeFlow;
    /**
     * The signed-in session, or null on the sign-in screen; nearly every action and the whole
     * signed-in section branch on it.
     */
    public volatile Session session;
    /**
     * Stays null when its construction fails in onCreate, together with activationStore.
     */
    public SessionStore sessionStore;
    public ActivationStore activationStore;
    /** The account flow coordinator; also the lock the session swaps wait on. */
    public AccountFlow accountFlow;
    public x1.i_2 credentialManager;
    /**
     * An unbounded cached pool for backend steps; onDestroy shuts it down, after which execute
     * throws RejectedExecutionException, which maybeCheckAccount and requestRegionSettings catch.
     */
    public final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();
    /**
     * The main-looper handler for the tick, delayed connection retries and posted screen steps;
     * onDestroy drops everything still queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PlaySubscriptionManager playManager;
    /** The entitlement re-check back-off (the 1 s tick reads it). */
    public final TimeWindow recheckWindow = new TimeWindow();
    /** The connect request waiting for Android's VPN consent. */
    public final PendingConnect pendingConnect = new PendingConnect();

    /**
     * The last entitlement the backend returned; isSubscribed decides access from it alone, and
     * resetAccount and handleSubscriptionEnded set it to null.
     */
    public BackendEntitlement accountInfo;
    public String activationStatus;
    /**
     * Copied from the entitlement in applyAccountState; the plan line shows only its date part and
     * only while access is granted.
     */
    public Instant expiresAt;
    /** The plan the purchase button buys (a SubscriptionPlanUiModel), null until plans load. */
    public Object selectedPlan;
    /** The product id of the last plan tapped. */
    public String selectedProductId;
    /** The loaded plans by product id. */
    public Map plansById = r3.n_2.c;
    /** The subscription message the paywall shows (e.g. the ended subscription). */
    public String subscriptionMessage;
    public SettingsStore overlayPage;
    public ProtectionUiModel currentState;

    /**
     * Set while a sign-in or account step runs; handleAuthError, enterMessageState and
     * applyAccountState clear it.
     */
    public boolean isFlowActive;
    /**
     * A purchase or re-check awaits the backend: the stage becomes SUBSCRIPTION_PENDING instead of
     * SUBSCRIPTION_REQUIRED, checkSubscription takes the quick re-check, and the paywall offers a
     * retry.
     */
    public boolean isRefreshing;
    /**
     * True once Play has returned at least one plan; an error keeps it true while loaded plans
     * remain.
     */
    public boolean isBillingReady;
    /**
     * Set while a Play purchase runs; it disables restore and the paywall action and marks the
     * screen busy until a purchase callback clears it.
     */
    public boolean purchaseInFlight;
    /**
     * Set when Play reports purchases; the next entitlement that grants access connects without a
     * tap, and resumeConnection clears it.
     */
    public boolean awaitingPurchaseRefresh;
    /** Kill-switch change: saving failed, in flight, its generation. */
    public boolean killSwitchChangeFailed;
    /**
     * While true the screen is busy, the kill switch cannot start another change and the
     * confirming line shows.
     */
    public boolean killSwitchChanging;
    public long killSwitchChangeGeneration;
    /** VPN consent asked without a connect generation. */
    public boolean consentAskedWithoutGeneration;
    /** A passkey ceremony is running. */
    public boolean passkeyBusy;
    /** The signed-in screens are up: the 1 s tick refreshes them. */
    public boolean hasPendingRefresh;
    /**
     * Guards maybeCheckAccount against overlapping account runs and also marks the screen busy;
     * checkConnection sets it too.
     */
    public boolean checkInProgress;
    /** A sign-in link is being completed. */
    public boolean completingSignInLink;
    /**
     * Setup status text; updateButtons shows it only while the notice still holds the start text,
     * and handleAuthError replaces it with one naming the failure code.
     */
    public String checkingMessage = "Connecting to Halo SuperVPN servers…";
    /**
     * The latest status for the signed-in screens; shown after lastError outside the paywall and
     * after subscriptionMessage on it, and its opening words also flag a billing failure to
     * billingFailed.
     */
    public String lastMessage;
    /**
     * Connect progress or failure text, shown before lastMessage outside the paywall;
     * buildMainScreen matches one exact value of it to offer Cancel recovery.
     */
    public String lastError;
    /**
     * The connect generation Android's consent was last asked for; disconnectVpn and a failed
     * consent launch clear it.
     */
    public Long connectGeneration;
    public VpnConsentDialog disclosureDialog;
    /**
     * True from the start of a setup attempt until it ends; while true, checkConnection ignores
     * taps and updateButtons keeps Try again hidden.
     */
    public boolean setupInProgress;
    public boolean setupFinished;
    public boolean recheckPending;
    public long recheckStartedAt;

    // Region
    public RegionPickerDialog regionPicker;
    public HaloRegionSettings regionSettings;
    public HaloRegionPreference regionPreference;
    /**
     * True while a region request runs; renderState posts no further settings request meanwhile.
     */
    public boolean statusRequestPending;
    public boolean regionRequestFailed;
    public boolean startupDone;
    /** Region settings were asked for once since the signed-in screens came up. */
    public boolean regionSettingsRequested;
    /**
     * Incremented for each region request and passed to the runnable as its request id, so each
     * request carries a distinct number.
     */
    public int pendingRequestCode;

    // ---------------------------------------------------------------------------------------
    // Views (null until onCreate builds them)

    public LinearLayout content;
    public TextView noticeView;
    public EditText emailView;
    public ReadyGatedLayout signInButton;
    public View googleSignInButton;
    public ReadyGatedLayout reviewerSignInButton;
    public EditText reviewerUsernameView;
    public EditText reviewerPasswordView;
    public View emailPanel;
    public View uatReceiptView;
    public View prepareUatButton;
    public View continueUatButton;
    public View subscribeButton;
    public View restoreButton;

    private ProgressBar loadingView;
    private LinearLayout signInSection;
    private LinearLayout reviewerPanel;
    private Button reviewerToggle;
    private Button passwordToggle;
    private Button passkeySignInButton;
    private Button passkeyRegisterButton;
    private Button retrySetupButton;
    private LinearLayout accountSection;
    private TextView lastProofView;
    private TextView trafficView;
    /**
     * A sign-in link from a VIEW intent, waiting until the client, deployment and flow exist; a
     * newer link replaces an older one not yet started.
     */
    private Uri pendingSignInLink;
    /**
     * Kept as one instance so removeCallbacks in onPause and scheduleTick finds the tick that was
     * posted.
     */
    private final Runnable tick = new androidx.activity.e(13, this);

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialManager = new x1.i_2(this);
        // The re-check back-off starts at 10 s and is due at once (AccountUpdateTask mode 3 resets
        // it to the same values after an active answer).
        recheckWindow.issuedAt = 10000L;
        recheckWindow.expiresAt = Long.MIN_VALUE;
        recheckWindow.consumed = false;
        // A fresh coordinator per activity instance; resetAccount resets it on sign-out.
        accountFlow = new AccountFlow();
        try {
            sessionStore = new SessionStore(this);
            activationStore = new ActivationStore(this);
        } catch (RuntimeException e) {
            // Without Android's key store nothing can be stored: the stores stay unset and each
            // step that needs one fails with its error.
            android.util.Log.w("HaloAccount", "Account stores unavailable", e);
        }
        // The views must exist before anything below calls showNotice, setLoading or renderState,
        // which dereference them.
        buildViews();

        Intent intent = getIntent();
        // A link that launched the app is only recorded here; startPendingSignInLink runs it once
        // the client, deployment and flow exist.
        takeSignInLink(intent);
        // A stored session is checked against the server during setup (SignInSetupTask kind 0:
        // checkSession).
        recheckPending = true;
        recheckStartedAt = System.currentTimeMillis();
        setupInProgress = true;
        setLoading(true);
        renderState();
        // Setup runs on its own thread rather than the executor, with the same arguments
        // checkConnection uses for a retry.
        new Thread(new SignInSetupTask(this, true, 0)).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent; the link may start at once
        // when setup already finished.
        setIntent(intent);
        takeSignInLink(intent);
        startPendingSignInLink();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The tick restarts on every resume because onPause removed it.
        scheduleTick();
        // These two steps are queued only for a signed-in screen and run on the main looper after
        // onResume returns.
        if (session != null) {
            mainHandler.post(new ActivityActionRunner(this, 20));
            mainHandler.post(new ActivityActionRunner(this, 17));
        }
    }

    @Override
    protected void onPause() {
        mainHandler.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A null token removes every queued callback and message, including the tick and delayed
        // connection retries, so none runs against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        // The Play connection is closed here so it does not outlive the activity.
        if (playManager != null) {
            playManager.close();
            playManager = null;
        }
        if (regionPicker != null) {
            regionPicker.dismiss();
        }
        if (disclosureDialog != null) {
            disclosureDialog.dismiss();
        }
        // shutdown lets running and queued steps finish but refuses new ones.
        backgroundExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION) {
            new ActivityResultHandler(this, 0).onActivityResult(new ActivityResult(resultCode, data));
        }
    }

    /** The one-second tick (androidx.activity.e kind 13 reposts itself). */
    private void scheduleTick() {
        // Removing first keeps at most one pending tick, so repeated calls from onResume,
        // enterMessageState and handleSessionError never make it run more often than once a
        // second.
        mainHandler.removeCallbacks(tick);
        mainHandler.postDelayed(tick, 1000L);
    }


    // ---------------------------------------------------------------------------------------
    // Start and the account flow

    /** The account flow of this activity's backend client; its callbacks are the merged steps. */
    public AccountSession buildAccountFlow(ApiClient api) {
        // The session-accepted callback (SqliteEventStoreWork.onResult) reads the flow back
        // through this ref, so it is filled once the flow exists.
        Ref.ObjectRef coordinator = new Ref.ObjectRef();
        AccountSession flow = new AccountSession(api,
                new DeviceContinuityTask(api, this, 0),
                new DeviceContinuityTask(api, this, 1),
                new DeviceContinuityTask(api, this, 2),
                new SqliteEventStoreWork(this, coordinator, api, 0));
        coordinator.element = flow;
        return flow;
    }

    /**
     * Runs on the setup thread: checks the stored session against the verified deployment. A
     * usable session is put back on screen and its entitlement is checked; an unusable one is
     * cleared. True means the user must sign in again to renew access.
     */
    public boolean checkSession(ApiClient api, Deployment deployment) {
        Session stored;
        // A load that throws is treated like no stored session, including when sessionStore is
        // null because onCreate could not build it.
        try {
            stored = sessionStore.load();
        } catch (Exception e) {
            stored = null;
        }
        if (stored == null) {
            // Nothing stored means nothing to renew, so the sign-in screen stays without a notice.
            return false;
        }
        Instant now = Instant.now();
        // A deployment without a tenant accepts any stored tenant; otherwise a session from
        // another tenant is dropped as if it had expired.
        boolean sameTenant = deployment.tenantId == null || deployment.tenantId.equals(stored.tenantId);
        // isAfter is strict, so a session expiring exactly now counts as expired and is cleared.
        if (stored.expiresAt == null || !stored.expiresAt.isAfter(now) || !sameTenant) {
            clearLocalAccount();
            return true;
        }
        Session restored = stored;
        // Fields and views may only change on the UI thread; the final local lets the lambda
        // capture the session.
        runOnUiThread(() -> restoreSession(restored));
        return false;
    }

    private void restoreSession(Session restored) {
        // A sign-in that finished first owns the screen, so the restored session never overwrites
        // it; nor does it touch a finishing activity.
        if (isFinishing() || isDestroyed() || session != null) {
            return;
        }
        session = restored;
        enterMessageState(null);
        // maybeCheckAccount returns without a run until the client, deployment and flow are all
        // set.
        maybeCheckAccount();
    }

    /** Kind 1 of SignInSetupTask ends here: sign-in controls follow the setup state. */
    public void updateButtons() {
        // Setup counts as done once both the client and the verified deployment are set; until
        // then the passkey and review controls stay disabled.
        boolean ready = apiClient != null && verifiedDeployment != null;
        // Try again shows only after a setup attempt ended without success, never while one runs.
        retrySetupButton.setVisibility(ready || setupInProgress ? View.GONE : View.VISIBLE);
        passkeySignInButton.setEnabled(ready && !passkeyBusy);
        passkeyRegisterButton.setEnabled(ready && !passkeyBusy);
        reviewerToggle.setEnabled(ready);
        // Only the start text or an empty notice is replaced, so a message left by another step is
        // not overwritten.
        if (ready && session == null && noticeIsStartText()) {
            showNotice(checkingMessage);
        }
        // A sign-in link that arrived before setup finished starts here.
        startPendingSignInLink();
        renderState();
    }

    private boolean noticeIsStartText() {
        CharSequence shown = noticeView.getText();
        // contentEquals compares characters, so the check holds whatever CharSequence type the
        // view returns.
        return shown == null || shown.length() == 0 || "Connecting to Halo SuperVPN servers…".contentEquals(shown);
    }

    /** The setup re-check found no session to time: the sign-in screen stays. */
    public void handleMissingSession() {
        recheckPending = false;
        renderState();
    }

    /** Resolves the deployment again (the start's step) after it failed. */
    public void checkConnection() {
        // A retry while setup runs is ignored, so repeated taps on Try again never start two setup
        // threads.
        if (setupInProgress) {
            return;
        }
        setupInProgress = true;
        checkInProgress = true;
        checkingMessage = "Connecting to Halo SuperVPN servers…";
        setLoading(true);
        showNotice(checkingMessage);
        retrySetupButton.setVisibility(View.GONE);
        new Thread(new SignInSetupTask(this, true, 0)).start();
    }

    /** An error from a background step, posted to the UI thread. */
    public void handleAuthError(Exception error) {
        // The code is taken on the calling thread; only the screen changes are posted.
        String code = errorCodeOf(error);
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            setLoading(false);
            isFlowActive = false;
            // Without a client and deployment the failure came from setup itself; with
            // setupInProgress now false, updateButtons makes Try again visible.
            if (apiClient == null || verifiedDeployment == null) {
                // Setup failed: sign-in stays off until checkConnection succeeds.
                setupInProgress = false;
                checkingMessage = "Halo SuperVPN couldn’t verify its servers (" + code + "). Try again shortly.";
                new ActivityActionRunner(this, 16).run();
                updateButtons();
                return;
            }
            // A failure meaning the server no longer knows the session drops the local account
            // rather than showing an error.
            if (session != null && isSessionInvalid(error)) {
                resetAccount();
                showNotice("Sign in again to renew secure access.");
                return;
            }
            new ActivityActionRunner(this, 12).run();
        });
    }

    /** A verified session from any sign-in; runs the account flow on the calling thread. */
    public void completeSignIn(Session signedIn) {
        AccountSession flow = activeFlow;
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        // Setup must have finished; maybeCheckAccount hands the IllegalStateException thrown here
        // to handleAuthError.
        if (flow == null || api == null || deployment == null) {
            throw new IllegalStateException("halo_account_setup_incomplete");
        }
        // The flow takes the session first (its stage then awaits the activation), then the
        // activation work runs with the activation this device already holds, if any.
        flow.begin(signedIn, deployment);
        // current() may return null on a device with no activation yet, and that null is passed on
        // as the value.
        Activation stored = activationStore.current();
        new VpnConnectWork(this, flow, signedIn, api, deployment, EntitlementPendingKeys.KEYS).onValue(stored);
    }

    /** The flow and session still are the ones this screen runs. */
    public boolean isActiveFlow(AccountSession flow, Session candidate) {
        // Identity with activeFlow is what makes a replaced flow stale; candidate is only checked
        // for null.
        return flow != null && candidate != null && flow == activeFlow && !isFinishing() && !isDestroyed();
    }

    public boolean isSessionValid(AccountSession flow, Session candidate) {
        return isActiveFlow(flow, candidate);
    }

    /** Checks the account's entitlement again by running the account flow for the session. */
    public void maybeCheckAccount() {
        Session current = session;
        // Returns quietly when signed out, before setup, or while a run is in progress, so this
        // method never starts a second overlapping account run.
        if (current == null || checkInProgress || apiClient == null || verifiedDeployment == null || activeFlow == null) {
            return;
        }
        checkInProgress = true;
        try {
            backgroundExecutor.execute(() -> {
                try {
                    // The whole account flow runs on this executor thread, including its network
                    // calls.
                    completeSignIn(current);
                } catch (Exception e) {
                    handleAuthError(e);
                } finally {
                    // Cleared on the UI thread whether the run succeeded or failed.
                    runOnUiThread(() -> checkInProgress = false);
                }
            });
        } catch (RejectedExecutionException e) {
            // After onDestroy has shut the executor down the run is refused, and the flag is reset
            // so later calls are not blocked.
            checkInProgress = false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    /** Sends the magic link to the typed address. */
    public void startSignIn() {
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        // Before setup has finished a tap retries setup instead of sending a link.
        if (api == null || deployment == null) {
            checkConnection();
            return;
        }
        // Disabled so the same tap cannot send a second request.
        signInButton.setEnabled(false);
        isFlowActive = true;
        showNotice("Sending your sign-in link…");
        backgroundExecutor.execute(new HaloAccountRunnable(api, deployment, this, 1));
    }

    /** The app-review username and password sign-in. */
    public void signInWithReviewer() {
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        if (api == null || deployment == null) {
            checkConnection();
            return;
        }
        // The same check is the ready action of reviewerSignInButton in buildViews; anything but
        // TRUE counts as not ready.
        if (!Boolean.TRUE.equals(new HaloAccountTask(this, 2).invoke())) {
            showNotice("Enter the review username and password.");
            return;
        }
        setReviewerSignInBusy(true);
        isFlowActive = true;
        // The username is trimmed but the password is passed exactly as typed, spaces included.
        backgroundExecutor.execute(new HaloSignInRunnable(api, deployment,
                reviewerUsernameView.getText().toString().trim(), reviewerPasswordView.getText().toString(), this, 0));
    }

    public void setReviewerSignInBusy(boolean signingIn) {
        reviewerSignInButton.setEnabled(!signingIn);
        setLoading(signingIn);
        if (signingIn) {
            showNotice("Signing in…");
        }
    }

    /** True shows the password in plain text. */
    public void setPasswordVisible(boolean visible) {
        // setInputType can move the cursor, so the selection end is read first and put back,
        // clamped to the current length; -1, meaning no selection, is skipped.
        int selection = reviewerPasswordView.getSelectionEnd();
        reviewerPasswordView.setInputType(visible
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if (selection >= 0) {
            reviewerPasswordView.setSelection(Math.min(selection, reviewerPasswordView.length()));
        }
        passwordToggle.setText(visible ? "Hide password" : "Show password");
    }

    public void setEmailPanelVisible(boolean visible) {
        emailPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            emailView.requestFocus();
        }
    }

    public void setReviewerPanelVisible(boolean visible) {
        reviewerPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        reviewerToggle.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (visible) {
            reviewerUsernameView.requestFocus();
        } else {
            // Hiding clears both fields, so the password does not stay in the view and the next
            // opening starts empty.
            reviewerUsernameView.setText("");
            reviewerPasswordView.setText("");
        }
    }

    /** Starts a passkey sign-in, or the registration of a new passkey. */
    private void startPasskey(boolean register) {
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        if (api == null || deployment == null) {
            checkConnection();
            return;
        }
        // Only one passkey ceremony runs at a time; handlePasskeyError clears the flag when one
        // fails.
        if (passkeyBusy) {
            return;
        }
        passkeyBusy = true;
        showNotice(register ? "Preparing a new passkey…" : "Preparing passkey sign-in…");
        backgroundExecutor.execute(new AuthRunnable(register, api, deployment, this));
    }

    /** A passkey ceremony ended without a response the server can check. */
    public static void handlePasskeyError(HaloAccountActivity activity, Exception error, boolean registering) {
        activity.passkeyBusy = false;
        // Both credential error types expose a type string; any other exception leaves the type
        // null and falls through to the message checks.
        String type = error instanceof credentials.CredentialError ? ((credentials.CredentialError) error).type
                : error instanceof app.credentials.CredentialCancelError ? ((app.credentials.CredentialCancelError) error).type
                : null;
        String message;
        // Order matters: cancellation first, then a missing credential or create options, then
        // provider configuration or unsupported cases, then the unreadable response, and a generic
        // failure last.
        if (type != null && type.endsWith("TYPE_USER_CANCELED")) {
            message = registering ? "Passkey registration was cancelled." : "Passkey sign-in was cancelled.";
        } else if (type != null && (type.endsWith("TYPE_NO_CREDENTIAL") || type.endsWith("TYPE_NO_CREATE_OPTIONS"))) {
            message = registering ? "No passkey provider can create a passkey on this device."
                    : "No passkey for Halo SuperVPN was found on this device.";
        } else if (type != null && (type.contains("PROVIDER_CONFIGURATION") || type.contains("UNSUPPORTED"))) {
            message = "Passkeys aren’t available on this device.";
        } else if ("halo_passkey_response_invalid".equals(error.getMessage())) {
            message = "Halo SuperVPN couldn’t read the passkey response. Please try again.";
        } else {
            message = registering ? "Passkey registration failed. Please try again." : "Passkey sign-in failed. Please try again.";
        }
        activity.showNotice(message);
        // With passkeyBusy false, updateButtons enables the passkey buttons again when setup is
        // ready.
        activity.updateButtons();
    }

    private void takeSignInLink(Intent intent) {
        // Only a VIEW intent with data counts, so a plain launch leaves an earlier pending link in
        // place.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            pendingSignInLink = intent.getData();
        }
    }

    /** Completes a sign-in link once the deployment and the flow are ready. */
    private void startPendingSignInLink() {
        Uri link = pendingSignInLink;
        AccountSession flow = activeFlow;
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        // Waits silently until link, flow, client and deployment are all present; updateButtons
        // and onNewIntent call again.
        if (link == null || flow == null || api == null || deployment == null) {
            return;
        }
        // The link is cleared before work starts, so a second call, from onNewIntent and then
        // updateButtons, does not complete it twice.
        pendingSignInLink = null;
        completingSignInLink = true;
        isFlowActive = true;
        setLoading(true);
        showNotice("Checking your sign-in link…");
        backgroundExecutor.execute(new HaloSignInRunnable(this, flow, api, deployment, link));
    }

    // ---------------------------------------------------------------------------------------
    // Account state after sign-in

    /** The new session is in place: the signed-in screens come up with the given message. */
    public void enterMessageState(String message) {
        setLoading(false);
        completingSignInLink = false;
        isFlowActive = false;
        // Leaving any settings or diagnostics page returns the signed-in section to its main or
        // paywall screen.
        overlayPage = null;
        lastMessage = message;
        // No message clears the notice of the finished step.
        showNotice(message);
        renderState();
        scheduleTick();
    }

    /** Closes the dialogs of the previous session; the screen is drawn again once the swap ends. */
    public void resetDialogState() {
        // Dialogs of the previous session are dismissed and their references dropped, so later
        // renders and region requests do not act on them.
        if (regionPicker != null) {
            regionPicker.dismiss();
            regionPicker = null;
        }
        if (disclosureDialog != null) {
            disclosureDialog.dismiss();
            disclosureDialog = null;
        }
        overlayPage = null;
        lastError = null;
        lastMessage = null;
        // Region data is cleared so renderState asks for the new session's settings again.
        regionSettingsRequested = false;
        regionSettings = null;
        regionPreference = null;
        mainHandler.post(new ActivityActionRunner(this, 14));
    }

    /**
     * Applies a step of the account flow: an entitlement result puts the entitlement on screen; a
     * prepared UAT continuity proof offers the continue step.
     */
    public void applyAccountState(Object state) {
        setLoading(false);
        isFlowActive = false;
        // An AccountActivation carries the backend's entitlement; a null entitlement also clears
        // status and expiry.
        if (state instanceof AccountActivation) {
            BackendEntitlement entitlement = ((AccountActivation) state).entitlement;
            accountInfo = entitlement;
            activationStatus = entitlement != null ? entitlement.status : null;
            expiresAt = entitlement != null ? entitlement.expiresAt : null;
            ((TextView) uatReceiptView).setText(entitlement != null && "uat_device_overlay".equals(entitlement.source)
                    ? "UAT entitlement active until " + entitlement.expiresAt : "");
            uatReceiptView.setVisibility(entitlement != null && "uat_device_overlay".equals(entitlement.source) ? View.VISIBLE : View.GONE);
            continueUatButton.setVisibility(View.GONE);
            // isSubscribed reads the accountInfo set just above.
            if (isSubscribed()) {
                subscriptionMessage = null;
                isRefreshing = false;
                // After a Play purchase the first entitlement that grants access connects without
                // a tap; userAction false keeps earlier messages.
                if (awaitingPurchaseRefresh) {
                    startConnect(false);
                }
            } else {
                // Without access, Play billing is connected so the paywall can list plans.
                ensureBilling();
            }
        } else if (state instanceof ContinuityProof) {
            ((TextView) uatReceiptView).setText("Continuity proof prepared. Continue to request the UAT entitlement.");
            uatReceiptView.setVisibility(View.VISIBLE);
            continueUatButton.setVisibility(View.VISIBLE);
            continueUatButton.setEnabled(true);
        }
        // Every state ends here, which clears the progress flags and redraws the screen.
        enterMessageState(null);
    }

    /** A failed entitlement check after sign-in (background thread): SubscriptionStateUpdater applies it. */
    public void showSubscriptionError(AccountSession flow, Session signedIn, Exception error) {
        String code = errorCodeOf(error);
        // A Play purchase held by another account still signs the user in, but only if this flow
        // is still the active one when the UI thread runs.
        if (code.equals("halo_subscription_owned_by_other_account")) {
            runOnUiThread(() -> {
                if (isActiveFlow(flow, signedIn)) {
                    session = signedIn;
                    hasPendingRefresh = true;
                    new ActivityActionRunner(this, 15).run();
                }
            });
            return;
        }
        // An ended entitlement is kept as the account's subject; Google Play still confirming a plan
        // (or another entitlement refusal) says nothing more; any other failure says the check failed.
        boolean ended = code.startsWith("halo_entitlement_not_current");
        // The narrower prefix is tested first: halo_entitlement_not_current:x gives the ended
        // message, any other halo_entitlement code gives null, and halo_unexpected_error gives the
        // could-not-check text with the code inside.
        String message = ended ? SUBSCRIPTION_ENDED_MESSAGE : code.startsWith("halo_entitlement") ? null
                : "Halo SuperVPN couldn’t check your subscription (" + code + "). Try again shortly.";
        runOnUiThread(new SubscriptionStateUpdater(this, flow, signedIn, emailView.getText().toString(), ended, message));
    }

    /** The account holds an active entitlement that allows connecting. */
    public boolean isSubscribed() {
        return EntitlementUtils.isAccessActiveNow(accountInfo);
    }

    /** The account and its activation are ready for device requests (regions, kill switch). */
    public boolean isSessionReady() {
        if (session == null || apiClient == null || verifiedDeployment == null || !isSubscribed()) {
            return false;
        }
        // A store that throws counts as not ready, so region and kill-switch requests are not
        // offered.
        try {
            return activationStore.current() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The entitlement re-check started from the settings ("manage") and the paywall. */
    public void checkSubscriptionExpiry() {
        Session current = session;
        ApiClient api = apiClient;
        if (current == null || api == null) {
            return;
        }
        Activation activation = activationStore.current();
        // Without an activation the quick re-check has nothing to send, so the full account flow
        // runs instead.
        if (activation == null) {
            maybeCheckAccount();
            return;
        }
        // The back-off window is spent now; AccountUpdateTask mode 3 re-opens it.
        recheckWindow.consumed = true;
        showNotice("Checking your subscription…");
        backgroundExecutor.execute(new app.halo.account.AccountUpdateTask(api, activation, this, current));
    }

    /** The main action when the VPN is off: connect if the account may, otherwise find out why. */
    public void checkSubscription() {
        // Without a session the screen is reset back to sign-in.
        if (session == null) {
            resetAccount();
            return;
        }
        if (!isSubscribed()) {
            // While a purchase or re-check is pending the quick re-check runs; otherwise the full
            // account flow runs and the screen is redrawn.
            if (isRefreshing) {
                checkSubscriptionExpiry();
            } else {
                maybeCheckAccount();
                renderState();
            }
            return;
        }
        // A recorded connection failure with a connect still requested is retried through
        // ConnectionRetryTask rather than started afresh.
        if (HaloSupportUtils.loadConnectionFailure(this) != null && getConnectIntentStore().isConnectRequested()) {
            mainHandler.post(new ConnectionRetryTask(this, 3, 1));
            return;
        }
        startConnect(true);
    }

    /** The subscription ended while the service held the tunnel (static entry of the tick). */
    public static void handleSubscriptionEnded(HaloAccountActivity activity, String reason, int mask) {
        activity.handleSubscriptionEnded(reason);
    }

    private void handleSubscriptionEnded(String reason) {
        subscriptionMessage = SUBSCRIPTION_ENDED_MESSAGE;
        // The entitlement's status and expiry stay: the re-check keeps asking, with its back-off,
        // whether it was renewed.
        accountInfo = null;
        isRefreshing = false;
        overlayPage = null;
        lastError = null;
        getCheckCache().prefs.edit().putLong("checked_at_ms", System.currentTimeMillis()).apply();
        // The tunnel blocks traffic only while the service holds it.
        showNotice(getKillSwitchStore().isKillSwitchEnabled() && !isDisconnected()
                ? app.vpn.AppUtils.subscriptionEndedMessage(reason) : SUBSCRIPTION_ENDED_MESSAGE);
        ensureBilling();
        renderState();
    }

    /** Clears what a restricted or app-review account may not use: billing, and the review fields. */
    public static void resetState(HaloAccountActivity activity, boolean reviewer, int mask) {
        // Bit 0 of mask means reviewer was not passed, which makes it false: resetState(a, true,
        // 1) keeps the review panel as it is, resetState(a, true, 0) hides and clears it.
        activity.resetState((mask & 1) != 0 ? false : reviewer);
    }

    private void resetState(boolean reviewer) {
        // Closing the Play connection and clearing the plans makes ensureBilling and the paywall
        // start over for the next account.
        if (playManager != null) {
            playManager.close();
            playManager = null;
        }
        plansById = r3.n_2.c;
        selectedPlan = null;
        selectedProductId = null;
        isBillingReady = false;
        if (reviewer) {
            setReviewerPanelVisible(false);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Billing

    private final PlaySubscriptionManager.Listener billingListener = new PlaySubscriptionManager.Listener() {
        @Override
        public void onPlans(List<SubscriptionPlanUiModel> plans) {
            LinkedHashMap<String, SubscriptionPlanUiModel> byId = new LinkedHashMap<>();
            SubscriptionPlanUiModel selected = null;
            for (SubscriptionPlanUiModel plan : plans) {
                byId.put(plan.productId, plan);
                // When several plans are flagged selected the last one wins.
                if (plan.selected) {
                    selected = plan;
                }
            }
            plansById = Collections.unmodifiableMap(byId);
            selectedPlan = selected;
            // An empty list leaves billing not ready, which keeps the paywall in its loading state
            // while the manager exists.
            isBillingReady = !plans.isEmpty();
            if (plans.isEmpty()) {
                lastMessage = "Google Play offers no Halo SuperVPN plan on this device.";
            }
            renderState();
        }

        @Override
        public void onPurchases(List<Purchase> purchases) {
            purchaseInFlight = false;
            restoreContent();
            // An empty list is an answer, not an error: there is nothing to restore for this Play
            // account.
            if (purchases.isEmpty()) {
                lastMessage = "No Halo SuperVPN subscription was found for this Google Play account.";
                renderState();
                return;
            }
            // Only the backend decides the entitlement: the purchase makes the app check again.
            awaitingPurchaseRefresh = true;
            isRefreshing = true;
            renderState();
            // awaitingPurchaseRefresh makes applyAccountState connect once the backend grants
            // access.
            maybeCheckAccount();
        }

        @Override
        public void onOwnedByOtherAccount() {
            purchaseInFlight = false;
            new ActivityActionRunner(HaloAccountActivity.this, 15).run();
        }

        @Override
        public void onBillingError(int responseCode, String debugMessage) {
            purchaseInFlight = false;
            // Plans already loaded stay usable after an error.
            isBillingReady = !plansById.isEmpty();
            restoreContent();
            // 1 is USER_CANCELED in the Play Billing Library; the unavailable text is also what
            // billingFailed looks for, so its opening words must not change.
            lastMessage = responseCode == 1 ? "The purchase was cancelled."
                    : "Google Play billing is unavailable right now (code " + responseCode + ").";
            renderState();
        }
    };

    /** Connects Play billing for an account that has no active entitlement. */
    private void ensureBilling() {
        Session current = session;
        // At most one manager exists, and none is built for a signed-out or entitled account.
        if (current == null || playManager != null || isSubscribed()) {
            return;
        }
        // Product ids come from the deployment metadata; the session's appAccountSubject is handed
        // to the manager with them.
        playManager = new PlaySubscriptionManager(this, subscriptionProducts(), current.appAccountSubject, billingListener);
        playManager.connect();
    }

    private List<String> subscriptionProducts() {
        List<String> ids = new ArrayList<>();
        Deployment deployment = verifiedDeployment;
        Object listed = deployment != null && deployment.metadata != null ? deployment.metadata.get(METADATA_SUBSCRIPTION_PRODUCTS) : null;
        // A missing or non-list entry gives an empty list, and non-string ids are skipped: ["a",
        // 2] gives ["a"].
        if (listed instanceof List) {
            for (Object id : (List) listed) {
                if (id instanceof String) {
                    ids.add((String) id);
                }
            }
        }
        return ids;
    }

    /** Buys the selected plan through Google Play. */
    public void launchPurchaseFlow() {
        if (session == null) {
            return;
        }
        // The first tap without a manager only starts billing; the user taps again once plans have
        // loaded.
        if (playManager == null) {
            ensureBilling();
            renderState();
            return;
        }
        SubscriptionPlanUiModel plan = selectedPlan instanceof SubscriptionPlanUiModel
                ? (SubscriptionPlanUiModel) selectedPlan : null;
        purchaseInFlight = true;
        subscribeButton.setEnabled(false);
        lastMessage = null;
        // Falls back to the last tapped product id when no loaded plan is selected.
        playManager.launchPurchaseFlow(this, plan != null ? plan.productId : selectedProductId);
        renderState();
    }

    /** Controls disabled during a purchase or check work again. */
    public void restoreContent() {
        setLoading(false);
        if (subscribeButton != null) {
            // Follows the current model's enabled flag, or is enabled when no model has been built
            // yet.
            subscribeButton.setEnabled(currentState == null || currentState.primaryActionEnabled);
        }
        if (restoreButton != null) {
            restoreButton.setEnabled(true);
        }
    }

    /** Shows or hides the progress row over the account screens. */
    public void setProgressVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** Kotlin's default-argument entry: a set bit 0 leaves loading at its default (false). */
    public static void setLoading(HaloAccountActivity activity, boolean loading, int mask) {
        // Bit 0 forces false: setLoading(a, true, 1) hides the progress bar, setLoading(a, true,
        // 0) shows it.
        activity.setLoading((mask & 1) == 0 && loading);
    }

    // ---------------------------------------------------------------------------------------
    // Sign out and delete

    /**
     * Signs out: the session goes to the pending sign-out store first, so a logout that cannot
     * reach the server is finished at the next start; then the local account state is cleared.
     */
    public void signOut(boolean userInitiated) {
        Session current = session;
        if (current == null) {
            return;
        }
        try {
            pendingSignOutStore.get().save(current);
        } catch (Exception ignored) {
            // Without the pending store the logout below still runs once.
        }
        // The tunnel is stopped before local state goes, so no connection stays up under a
        // signed-out screen.
        if (!isDisconnected()) {
            disconnectVpn();
        }
        ApiClient api = apiClient;
        Deployment deployment = verifiedDeployment;
        if (api != null && deployment != null) {
            // The server logout runs on its own thread with the captured session, because
            // resetAccount clears the field right after.
            new Thread(new AccountTask(current, this, api, deployment, 0)).start();
        }
        resetAccount();
        if (userInitiated) {
            showNotice("You’re signed out of Halo SuperVPN.");
        }
    }

    /** Removes the local account: session, activation, caches and billing. */
    public void resetAccount() {
        accountFlow.reset();
        // A flow still running for the old session finds itself no longer active and drops its
        // results.
        if (apiClient != null) {
            activeFlow = buildAccountFlow(apiClient);
        }
        clearLocalAccount();
        session = null;
        accountInfo = null;
        activationStatus = null;
        expiresAt = null;
        subscriptionMessage = null;
        lastMessage = null;
        lastError = null;
        overlayPage = null;
        hasPendingRefresh = false;
        regionSettingsRequested = false;
        regionSettings = null;
        regionPreference = null;
        awaitingPurchaseRefresh = false;
        isRefreshing = false;
        resetState(false);
        if (regionPicker != null) {
            regionPicker.dismiss();
            regionPicker = null;
        }
        emailPanel.setVisibility(View.VISIBLE);
        setLoading(false);
        // updateButtons ends in renderState, which now shows the sign-in section.
        updateButtons();
    }

    private void clearLocalAccount() {
        // Each store is cleared in its own try, so a failure in one still clears the others.
        try {
            sessionStore.clear();
        } catch (Exception ignored) {
            // A store that cannot be cleared keeps nothing readable without its key.
        }
        try {
            activationStore.clear();
        } catch (Exception ignored) {
            // As above.
        }
        try {
            getCheckCache().clear();
        } catch (Exception ignored) {
            // The cache only holds check times.
        }
    }

    public static void showDeleteAccountDialog(HaloAccountActivity activity) {
        // No dialog for a signed-out or finishing activity; the confirmation goes to
        // DeleteAccountDialogListener.
        if (activity.session == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Delete your Halo account?")
                .setMessage("Your Halo account, its devices and its settings are deleted. The VPN is turned off first. "
                        + "A Google Play subscription is managed in Google Play.")
                .setPositiveButton("Delete account", new DeleteAccountDialogListener(activity))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The result of an account deletion (ui.PostAction kind 5). */
    public void handleDeletionResult(LogoutResult result) {
        if (result == LogoutResult.DELETED) {
            resetAccount();
            // A message held by DeletionState takes the place of the default text.
            String message = DeletionState.deletedMessage;
            showNotice(message != null ? message : "Your Halo account was deleted.");
        } else if (result == LogoutResult.SIGN_IN_REQUIRED) {
            resetAccount();
            showNotice("Sign in again to delete your account.");
        } else if (result == LogoutResult.DISCONNECT_REQUIRED) {
            // The account stays signed in so the user can turn the VPN off and try again.
            showNotice("Turn off the VPN before deleting your account.");
        } else {
            // The notice stays while billing and status messages come and go below it.
            showNotice("Halo SuperVPN couldn’t delete your account. Please try again.");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Statics the merged classes call

    /** An account deletion or sign-out is running: no preference writes, restarts or new sessions. */
    public static boolean isAccountEnding() {
        return DeletionState.inProgress.get();
    }

    /** Touches the statics the session checks read, so they are set up before first use. */
    public static void prepareStatics() {
        // Reading the field triggers DeletionState's static initialisation; getClass only gives
        // the read a use.
        DeletionState.inProgress.getClass();
    }

    /** The backend's answer says the session is gone: logging out again is not needed. */
    public static boolean isSessionInvalid(Exception error) {
        // Walks the whole cause chain: a 401 anywhere, or one of the three session codes as a
        // message, counts. A wrapper whose cause is an ApiException with status 401 returns true.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ApiException) {
                Integer status = ((ApiException) t).statusCode;
                if (status != null && status == 401) {
                    return true;
                }
            }
            String code = t.getMessage();
            if (code != null && (code.equals("halo_account_session_missing")
                    || code.equals("halo_account_session_invalid")
                    || code.equals("halo_account_session_expired"))) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    /** The halo_* code of an error: the backend's code, else the first code-shaped message. */
    public static String errorCodeOf(Exception error) {
        // The first level that yields a code wins, and at each level a typed code beats the
        // message: a RuntimeException with a sentence as message wrapping an exception whose
        // message is halo_deployment_invalid gives halo_deployment_invalid; a chain with no code
        // gives halo_unexpected_error.
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof ApiException && ((ApiException) t).code != null) {
                return ((ApiException) t).code;
            }
            if (t instanceof HaloException && ((HaloException) t).code != null) {
                return ((HaloException) t).code;
            }
            String message = t.getMessage();
            if (message != null && ERROR_CODE.matcher(message).matches()) {
                return message;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return "halo_unexpected_error";
    }

    /** Resumes a connect that was asked for before the screen went away. */
    public static void resumePendingWork(HaloAccountActivity activity) {
        // Only a live, signed-in, entitled screen resumes anything.
        if (activity.isFinishing() || activity.isDestroyed() || activity.session == null || !activity.isSubscribed()) {
            return;
        }
        ConnectIntentStore intents = activity.getConnectIntentStore();
        // All must hold: a requested connect, no running tunnel, the accepted disclosure, and
        // VpnService.prepare returning null, which Android does when VPN permission is already
        // granted.
        if (intents.isConnectRequested() && activity.isDisconnected()
                && activity.getDisclosureStore().isDisclosureAccepted() && VpnService.prepare(activity) == null) {
            activity.resumeConnection();
        }
    }

    // ---------------------------------------------------------------------------------------
    // VPN

    /**
     * Connects: records the connect request, shows the consent sheet the first time, then asks
     * Android for the VPN permission. userAction is false for the automatic connect after a
     * purchase.
     */
    public void startConnect(boolean userAction) {
        if (session == null) {
            showNotice("Sign in to connect.");
            return;
        }
        // Without access, rendering with no overlay page shows the paywall.
        if (!isSubscribed()) {
            overlayPage = null;
            renderState();
            return;
        }
        if (userAction) {
            lastError = null;
            lastMessage = null; // e.g. the "Not now" status of an earlier consent sheet
        }
        // The request is recorded before the disclosure and consent steps, so the consent result
        // and resumePendingWork can carry it on later.
        getConnectIntentStore().requestConnect();
        if (!getDisclosureStore().isDisclosureAccepted()) {
            // The consent sheet is built once; another tap while it exists does nothing more.
            if (disclosureDialog == null) {
                disclosureDialog = new VpnConsentDialog(this, new ActivityServiceFactory(this, 14),
                        new ActivityServiceFactory(this, 15), new ActivityServiceFactory(this, 16));
                disclosureDialog.show();
            }
            return;
        }
        requestVpnAccess();
    }

    /** Asks Android for the VPN permission; with it already granted the connect goes on. */
    public void requestVpnAccess() {
        Intent consent;
        try {
            // A failure from prepare drops the recorded request, so nothing later tries to connect
            // for it.
            consent = VpnService.prepare(this);
        } catch (Exception e) {
            getConnectIntentStore().clearConnectRequest();
            showStatus("Android VPN permission is required before Halo SuperVPN can protect this device.");
            return;
        }
        if (consent == null) {
            resumeConnection();
            return;
        }
        // The generation goes into pendingConnect so the consent result can be matched to this
        // request; without one, the flag records that consent was asked anyway.
        Long generation = getConnectIntentStore().getConnectGeneration();
        connectGeneration = generation;
        if (generation != null) {
            pendingConnect.active = true;
            pendingConnect.generation = generation;
        } else {
            consentAskedWithoutGeneration = true;
        }
        try {
            startActivityForResult(consent, REQUEST_VPN_PERMISSION);
        } catch (ActivityNotFoundException e) {
            connectGeneration = null;
            consentAskedWithoutGeneration = false;
            pendingConnect.clear();
            getConnectIntentStore().clearConnectRequest();
            showStatus("Android VPN permission is required before Halo SuperVPN can protect this device.");
        }
    }

    /** The permission is there: starts the service for the current connect request. */
    public void resumeConnection() {
        Long generation = getConnectIntentStore().getConnectGeneration();
        // With no recorded request there is nothing to connect for.
        if (generation == null) {
            return;
        }
        awaitingPurchaseRefresh = false;
        // lastError doubles as the progress line, which buildScreenState shows outside the
        // paywall.
        lastError = "Securing your connection…";
        startVpnService(HaloVpnService.COMPANION.connectIntent(this, generation));
        renderState();
        // After 2 s a ConnectionRetryTask runs, the same task retryConnection posts with its
        // remaining attempts.
        mainHandler.postDelayed(new ConnectionRetryTask(this, 3, 0), 2000L);
    }

    /** Starts the service again for the request that failed; polls its proof as a connect does. */
    public void retryConnection(int attemptsLeft) {
        Long generation = getConnectIntentStore().getConnectGeneration();
        if (generation == null || session == null) {
            return;
        }
        // This exact text is what buildMainScreen matches to offer Cancel recovery.
        lastError = "Recovering your secure connection…";
        startVpnService(HaloVpnService.COMPANION.restartIntent(this, generation));
        renderState();
        // A negative count is clamped to 0.
        mainHandler.postDelayed(new ConnectionRetryTask(this, Math.max(0, attemptsLeft), 0), 2000L);
    }

    /** Restarts the service for a connect that is still asked for (region or network change). */
    public void restartVpnService(String message, Long generation) {
        // A restart for an older request is ignored: with generation 7 recorded, a restart asked
        // for 6 does nothing.
        if (generation == null || !generation.equals(getConnectIntentStore().getConnectGeneration())) {
            return;
        }
        lastError = message;
        startVpnService(HaloVpnService.COMPANION.restartIntent(this, generation));
        mainHandler.postDelayed(new ConnectionRetryTask(this, 3, 0), 2000L);
    }

    /** Turns the VPN off: the connect request is dropped as the user's choice and the service stops. */
    public void disconnectVpn() {
        ConnectIntentStore intents = getConnectIntentStore();
        // The removal of connect_requested and the user_disconnected mark are written under
        // ConnectIntentStore.lock, so other holders of that lock never see one change without the
        // other.
        synchronized (ConnectIntentStore.lock) {
            intents.prefs.edit().remove("connect_requested").putBoolean("user_disconnected", true).apply();
        }
        connectGeneration = null;
        consentAskedWithoutGeneration = false;
        pendingConnect.clear();
        lastError = null;
        startVpnService(HaloVpnService.COMPANION.disconnectIntent(this));
        mainHandler.post(new ActivityActionRunner(this, 18));
        renderState();
    }

    /** The service runs no tunnel (read off the UI thread by the account deletion). */
    public boolean isDisconnected() {
        HaloTunnelProofSnapshot snapshot = HaloTunnelProofStore.get();
        // No snapshot yet counts as disconnected.
        return snapshot == null || !snapshot.serviceActive;
    }

    private void startVpnService(Intent intent) {
        try {
            // startService can throw, for example when Android refuses a service start from the
            // background; the failure becomes the status line.
            startService(intent);
        } catch (RuntimeException e) {
            lastError = "Halo SuperVPN couldn’t start its VPN service.";
        }
    }

    /** Loads the region settings, or applies the picked region (the VPN restarts for it). */
    public void requestRegionSettings(HaloRegionPreference preference) {
        ApiClient api = apiClient;
        Session current = session;
        Activation activation;
        try {
            // A store error counts as no activation.
            activation = activationStore.current();
        } catch (Exception e) {
            activation = null;
        }
        // Without client, session or activation nothing is sent and the pending flag is cleared.
        if (api == null || current == null || activation == null) {
            statusRequestPending = false;
            return;
        }
        int requestId = ++pendingRequestCode;
        statusRequestPending = true;
        regionRequestFailed = false;
        // Only a pick carries the current connect generation; a plain settings load passes null.
        Long generation = preference != null ? getConnectIntentStore().getConnectGeneration() : null;
        try {
            // The previous preference goes along with the new one.
            backgroundExecutor.execute(new RegionSettingsRunnable(api, activation, this, current, preference,
                    requestId, generation, regionPreference));
            // A picked region shows SWITCHING and takes no other pick until its result arrives.
            if (preference != null && regionPicker != null) {
                regionPicker.switching = true;
                regionPicker.rebuild();
            }
        } catch (RejectedExecutionException e) {
            // A refused execute, as after onDestroy, marks the request failed.
            statusRequestPending = false;
            regionRequestFailed = true;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stores

    public HaloPalette colors() {
        return (HaloPalette) palette.getValue();
    }

    public CheckCache getCheckCache() {
        return (CheckCache) checkCache.getValue();
    }

    /** The kill-switch preference store. */
    public KillSwitchStore getKillSwitchStore() {
        return (KillSwitchStore) killSwitchStore.getValue();
    }

    public ConnectIntentStore getConnectIntentStore() {
        return (ConnectIntentStore) connectIntentStore.getValue();
    }

    public ConnectIntentStore connectState() {
        return getConnectIntentStore();
    }

    private DisclosureStore getDisclosureStore() {
        return (DisclosureStore) disclosureStore.getValue();
    }

    /** Android's "Block connections without VPN", as the service last saw it. */
    private LockdownMode lockdownMode() {
        String stored = ((LockdownPreferences) lockdownPreferences.getValue()).prefs.getString("mode", null);
        // Names are compared exactly; an unknown or missing stored value counts as OFF.
        if (stored != null) {
            for (LockdownMode mode : LockdownMode.values()) {
                if (mode.name().equals(stored)) {
                    return mode;
                }
            }
        }
        return LockdownMode.OFF;
    }

    // ---------------------------------------------------------------------------------------
    // Messages

    public void showNotice(String message) {
        noticeView.setText(message);
        noticeView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Clears the notice of a step that has ended, unless another notice replaced it. */
    public void endNotice(String shown) {
        // shown must not be null; comparing characters means a later, different notice stays.
        if (shown.contentEquals(noticeView.getText())) {
            showNotice(null);
        }
    }

    /** A status line of the signed-in screens; before sign-in it is a notice. */
    public void showStatus(String message) {
        if (session == null) {
            showNotice(message);
            return;
        }
        lastMessage = message;
        renderState();
    }

    public int dp(int dp) {
        // Rounds dp times density to the nearest pixel: dp(48) is 126 at density 2.625 and 72 at
        // 1.5.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    // ---------------------------------------------------------------------------------------
    // Screen state

    /** The model of the signed-in screens, from the account, the stores and the tunnel's proof. */
    public ProtectionUiModel buildScreenState() {
        // One time value serves every freshness check, so all rows agree on now.
        long now = System.currentTimeMillis();
        boolean signedIn = session != null;
        boolean entitled = isSubscribed();
        HaloTunnelProofSnapshot proof = HaloTunnelProofStore.get();
        boolean live = proof != null && proof.serviceActive;
        // live only says the service runs; ready and safe come from time-dependent checks on the
        // same proof.
        boolean ready = proof != null && proof.isTunnelReady(now);
        boolean safe = proof != null && HaloTunnelProofSnapshot.isKillSwitchSafe(proof, now);
        boolean connectRequested = getConnectIntentStore().isConnectRequested();
        // The ended state is held either by the service's proof or by the ended message this
        // activity set.
        boolean endedHeld = (proof != null && proof.isSubscriptionEnded()) || SUBSCRIPTION_ENDED_MESSAGE.equals(subscriptionMessage);
        ConnectionFailure failure = HaloSupportUtils.loadConnectionFailure(this);

        ProtectionState stage;
        // Signed out gives ACTION_NEEDED; signed in without access gives SUBSCRIPTION_PENDING
        // while refreshing, else SUBSCRIPTION_REQUIRED; with access a kill-switch-safe proof gives
        // PROTECTED and anything else ACTION_NEEDED.
        if (!signedIn) {
            stage = ProtectionState.ACTION_NEEDED;
        } else if (!entitled) {
            stage = isRefreshing ? ProtectionState.SUBSCRIPTION_PENDING : ProtectionState.SUBSCRIPTION_REQUIRED;
        } else if (safe) {
            stage = ProtectionState.PROTECTED;
        } else {
            stage = ProtectionState.ACTION_NEEDED;
        }
        // A connect that is still asked for while the service stopped with a recorded failure
        // needs the user's attention ("Try Again" retries it); otherwise the entitlement is usable.
        boolean attention = failure != null && connectRequested && !live;
        // The last argument is false when the failure needs attention.
        StageCopy copy = HaloSupportUtils.buildProtectionStatus(stage, signedIn, isBillingReady, !attention);

        StatusLevel accent = copy.accent;
        String statusLabel = copy.statusLabel;
        String title = copy.title;
        String message = copy.message;
        String actionLabel = copy.primaryActionLabel;
        boolean actionEnabled = copy.primaryActionEnabled;
        // Disconnect is offered for a running service, or for a requested connect that has not
        // failed; PROTECTED always offers it.
        boolean canDisconnect = signedIn && entitled && (live || (connectRequested && !attention));
        // Example: signed in, entitled, service running, proof not ready and not reconnecting
        // gives CONNECTING in amber with a Disconnect action.
        if (stage == ProtectionState.ACTION_NEEDED && canDisconnect) {
            // The tunnel is being brought up, verified, or brought back.
            boolean reconnecting = proof != null && "reconnecting".equals(proof.reconnectState);
            if (reconnecting) {
                copy = StageCopy.copy(copy, message, "Disconnect", true, 8);
                statusLabel = "RECONNECTING";
            } else if (ready) {
                copy = StageCopy.copy(copy, message, "Disconnect", true, 4 | 8);
                statusLabel = "VERIFYING";
            } else {
                copy = StageCopy.copy(copy, message, "Disconnect", true, 4 | 8);
                statusLabel = "CONNECTING";
            }
            accent = StatusLevel.AMBER;
            title = copy.title;
            actionLabel = copy.primaryActionLabel;
            actionEnabled = copy.primaryActionEnabled;
        } else if (stage == ProtectionState.PROTECTED) {
            canDisconnect = true;
        }
        // On the paywall the subscription message beats the last status and the action is off
        // during a purchase; elsewhere lastError beats lastMessage.
        if (stage == ProtectionState.SUBSCRIPTION_REQUIRED || stage == ProtectionState.SUBSCRIPTION_PENDING) {
            if (subscriptionMessage != null) {
                message = subscriptionMessage;
            } else if (lastMessage != null) {
                message = lastMessage;
            }
            actionEnabled = actionEnabled && !purchaseInFlight;
        } else if (lastError != null) {
            message = lastError;
        } else if (lastMessage != null) {
            message = lastMessage;
        }

        // The expiry shows only with access; the first ten characters of Instant's ISO-8601 text
        // are its UTC date.
        String plan = "Subscription: " + HaloSupportUtils.subscriptionStatusLabel(activationStatus)
                + (entitled && expiresAt != null ? " until " + expiresAt.toString().substring(0, 10) : "");
        // While the service runs, its active region beats the stored preference; live also means
        // proof is not null here.
        HaloRegionPreference region = live && proof.activeRegionPreference != null ? proof.activeRegionPreference : regionPreference;
        String route = "Region: " + regionLabel(region);
        // The age is in whole seconds and never negative, even when the proof time is ahead of
        // this clock: a proof 4,500 ms old reads 4 s.
        String lastProof = proof != null && proof.proofTimestampMs > 0
                ? "Last proof " + Math.max(0L, (now - proof.proofTimestampMs) / 1000L) + " s ago" : "No protection proof yet";
        String traffic = proof != null
                ? "Received " + byteText(proof.rxByteCounters) + " · Sent " + byteText(proof.txByteCounters) : "No tunnel traffic";

        // A runtime profile counts its routes verified when the tunnel is ready; otherwise both
        // the IPv4 and the IPv6 route checks must pass.
        boolean routeVerified = proof != null && (proof.runtimeProfile ? ready : proof.routeIpv4Verified && proof.routeIpv6Verified);
        boolean cloakVerified = proof != null && proof.isTunnelSocketVerified(now);
        boolean policyVerified = proof != null && proof.isSessionVerified(now);
        boolean killSwitchVerified = proof != null && proof.killSwitchVerified;
        boolean killSwitchRequired = getKillSwitchStore().isKillSwitchEnabled();
        // Any of these makes the model busy, which disables the primary action and blocks
        // kill-switch changes.
        boolean busyNow = killSwitchChanging || checkInProgress || purchaseInFlight || setupInProgress || passkeyBusy;

        List<HaloTrustRow> rows = new ArrayList<>();
        rows.add(new HaloTrustRow("VPN tunnel", ready ? "Ready" : live ? "Starting" : "Off", ready));
        rows.add(new HaloTrustRow("Routes", routeVerified ? "IPv4 and IPv6 through the tunnel" : "Not verified", routeVerified));
        rows.add(new HaloTrustRow("Encrypted transport", cloakVerified ? "Pinned and accepted" : "Not verified", cloakVerified));
        rows.add(new HaloTrustRow("Session policy", policyVerified ? "Signed and accepted" : "Not verified", policyVerified));
        // A kill switch that is off counts as verified; one that is on counts only when the proof
        // confirms it.
        rows.add(new HaloTrustRow("Kill Switch", killSwitchRequired ? (killSwitchVerified ? "On, enforced" : "On, not confirmed") : "Off",
                !killSwitchRequired || killSwitchVerified));
        if (proof != null && proof.runtimeProfile) {
            // The runtime proof replaces the empirical checks: a ready proof has the signed DNS servers in force.
            rows.add(new HaloTrustRow("DNS", ready ? "Signed DNS servers in force" : "Not verified", ready));
        } else {
            boolean dnsVerified = proof != null && proof.dnsThroughTunnelVerified && proof.dnsLeakAbsenceVerified;
            rows.add(new HaloTrustRow("DNS", dnsVerified ? "Through the tunnel, no leak" : "Not verified", dnsVerified));
            boolean egressVerified = proof != null && proof.publicEgressVerified;
            rows.add(new HaloTrustRow("Public egress", egressVerified
                    ? String.valueOf(proof.publicEgressIpv4) + " / " + String.valueOf(proof.publicEgressIpv6) : "Not verified", egressVerified));
            boolean accepted = proof != null && proof.isEmpiricallyAccepted(now);
            rows.add(new HaloTrustRow("Empirical validation", accepted ? "Receipt " + proof.empiricalReceiptId : "Not accepted", accepted));
        }
        rows.add(new HaloTrustRow("Last proof", lastProof, proof != null && proof.isProofFresh(now)));
        // The failure row appears whenever a failure is stored, even when it no longer needs
        // attention.
        if (failure != null) {
            rows.add(new HaloTrustRow("Last failure", failure.stage + ": " + failure.code
                    + (failure.httpStatus != null ? " (HTTP " + failure.httpStatus + ")" : ""), false));
        }

        return new ProtectionUiModel(stage, accent, statusLabel, title, message, actionLabel, actionEnabled,
                plan, route, lastProof, traffic, routeVerified, cloakVerified, policyVerified, ready,
                killSwitchVerified, killSwitchRequired, rows, canDisconnect, null, busyNow, killSwitchChangeFailed,
                endedHeld);
    }

    private String regionLabel(HaloRegionPreference region) {
        // No preference means automatic selection; a missing label falls back to the region id.
        if (region == null) {
            return "Automatic";
        }
        String label = regionSettings != null ? regionSettings.resolveLabel(region) : region.getDisplayName();
        return label != null ? label : region.regionId;
    }

    private static String byteText(long bytes) {
        // Binary units with one decimal: 1023 gives 1023 B, 1536 gives 1.5 KB, 1,572,864 gives 1.5
        // MB; MB is the largest unit.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024L) {
            return oneDecimal(bytes / 1024.0) + " KB";
        }
        return oneDecimal(bytes / (1024.0 * 1024.0)) + " MB";
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the device language.
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /** The kill switch can be turned off here, without the server: the ended subscription holds traffic. */
    public boolean canTurnOffKillSwitchLocally(ProtectionUiModel state) {
        return state.holdsEndedSubscription && getKillSwitchStore().isKillSwitchEnabled();
    }

    /** A server-confirmed kill-switch change can start now. */
    public boolean canChangeKillSwitch(ProtectionUiModel state) {
        // A change needs the server, so it is refused while signed out, before the client exists,
        // while anything is busy, or on the paywall.
        return !state.busy && !killSwitchChanging && session != null && apiClient != null
                && state.stage != ProtectionState.SUBSCRIPTION_REQUIRED && state.stage != ProtectionState.SUBSCRIPTION_PENDING;
    }

    /** The session has run out: back to sign-in. True stops the caller's refresh work. */
    public boolean handleSessionError() {
        Session current = session;
        // A session without an expiry, or one still valid, is left alone; one expiring exactly now
        // counts as run out.
        if (current == null || current.expiresAt == null || current.expiresAt.isAfter(Instant.now())) {
            return false;
        }
        resetAccount();
        showNotice("Sign in again to renew secure access.");
        scheduleTick();
        return true;
    }

    /** Every tick: the proof age and traffic lines, which the change check leaves out. */
    public void refreshLiveDetails() {
        // The two views exist only while the main or diagnostics screen shows them; a detached
        // view has no parent and is skipped.
        if (lastProofView == null || session == null || lastProofView.getParent() == null) {
            return;
        }
        ProtectionUiModel model = buildScreenState();
        lastProofView.setText(model.lastProofDetail);
        trafficView.setText(model.trafficDetail);
    }

    /** Draws the screen from buildScreenState(). */
    public void renderState() {
        // Nothing happens before buildViews has run.
        if (accountSection == null) {
            return;
        }
        ProtectionUiModel model = buildScreenState();
        currentState = model;
        boolean signedIn = session != null;
        // The tick keeps refreshing only while a session is shown.
        hasPendingRefresh = signedIn;
        signInSection.setVisibility(signedIn ? View.GONE : View.VISIBLE);
        // A view has only one parent; the shared views are detached first so the screen builders
        // can add them again without an IllegalStateException.
        detach(uatReceiptView);
        detach(prepareUatButton);
        detach(continueUatButton);
        detach(subscribeButton);
        detach(restoreButton);
        accountSection.removeAllViews();
        // Cleared with the views they pointed to, so refreshLiveDetails skips until a screen sets
        // them again.
        lastProofView = null;
        trafficView = null;
        accountSection.setVisibility(signedIn ? View.VISIBLE : View.GONE);
        if (!signedIn) {
            return;
        }
        // Overlay pages win over the stage: diagnostics, then settings, then the paywall for the
        // two subscription stages, otherwise the main screen.
        if (overlayPage == SettingsStore.DIAGNOSTICS) {
            buildDiagnosticsScreen(model);
        } else if (overlayPage == SettingsStore.SETTINGS) {
            buildSettingsScreen(model);
        } else if (model.stage == ProtectionState.SUBSCRIPTION_REQUIRED || model.stage == ProtectionState.SUBSCRIPTION_PENDING) {
            buildPaywallScreen(model);
        } else {
            buildMainScreen(model);
        }
        // Region settings are fetched once per signed-in screen, and not while a request runs or
        // once they have loaded.
        if (!regionSettingsRequested && regionSettings == null && !statusRequestPending) {
            mainHandler.post(new ActivityActionRunner(this, 19));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Views

    private void buildViews() {
        HaloPalette colors = colors();
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(32), dp(24), dp(24));
        content.setBackgroundColor(colors.backgroundColor);

        TextView title = new TextView(this);
        title.setText("Halo SuperVPN");
        title.setTextSize(28f);
        title.setTextColor(colors.textColor);
        content.addView(title);

        noticeView = new TextView(this);
        noticeView.setText("Connecting to Halo SuperVPN servers…");
        noticeView.setTextColor(colors.secondaryTextColor);
        noticeView.setPadding(0, dp(8), 0, dp(16));
        content.addView(noticeView);

        loadingView = new ProgressBar(this);
        loadingView.setIndeterminate(true);
        loadingView.setVisibility(View.GONE);
        content.addView(loadingView, new LinearLayout.LayoutParams(dp(32), dp(32)));

        signInSection = new LinearLayout(this);
        signInSection.setOrientation(LinearLayout.VERTICAL);
        content.addView(signInSection);

        LinearLayout emailBox = new LinearLayout(this);
        emailBox.setOrientation(LinearLayout.VERTICAL);
        emailPanel = emailBox;
        signInSection.addView(emailBox);

        emailView = new EditText(this);
        emailView.setHint("Email");
        emailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailView.setImeOptions(EditorInfo.IME_ACTION_GO);
        emailView.setEnabled(false);
        emailView.addTextChangedListener(new InputFieldWatcher(this, 0));
        emailView.setOnEditorActionListener(new SignInEditorActionListener(this, 0));
        emailBox.addView(emailView);

        signInButton = actionButton("Sign in with email", new ActivityServiceFactory(this, 27));
        signInButton.setOnClickListener(new ClickHandler(0, new ActivityServiceFactory(this, 28)));
        // Sign-in controls start disabled; updateButtons enables the passkey and review ones once
        // setup is done.
        signInButton.setEnabled(false);
        emailBox.addView(signInButton);

        Button google = button("Sign in with Google", new AccountActionClickListener(this, 4));
        google.setEnabled(false);
        googleSignInButton = google;
        signInSection.addView(google);

        passkeySignInButton = button("Sign in with a passkey", view -> startPasskey(false));
        passkeySignInButton.setEnabled(false);
        signInSection.addView(passkeySignInButton);

        passkeyRegisterButton = button("Register a passkey", view -> startPasskey(true));
        passkeyRegisterButton.setEnabled(false);
        signInSection.addView(passkeyRegisterButton);

        retrySetupButton = button("Try again", view -> checkConnection());
        retrySetupButton.setVisibility(View.GONE);
        signInSection.addView(retrySetupButton);

        reviewerToggle = button("App review sign-in", new ClickHandler(0, new ActivityServiceFactory(this, 29)));
        reviewerToggle.setEnabled(false);
        signInSection.addView(reviewerToggle);

        reviewerPanel = new LinearLayout(this);
        reviewerPanel.setOrientation(LinearLayout.VERTICAL);
        reviewerPanel.setVisibility(View.GONE);
        signInSection.addView(reviewerPanel);

        reviewerUsernameView = new EditText(this);
        reviewerUsernameView.setHint("Username");
        reviewerUsernameView.setInputType(InputType.TYPE_CLASS_TEXT);
        reviewerUsernameView.addTextChangedListener(new InputFieldWatcher(this, 1));
        reviewerPanel.addView(reviewerUsernameView);

        reviewerPasswordView = new EditText(this);
        reviewerPasswordView.setHint("Password");
        reviewerPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        reviewerPasswordView.setImeOptions(EditorInfo.IME_ACTION_GO);
        reviewerPasswordView.addTextChangedListener(new InputFieldWatcher(this, 2));
        reviewerPasswordView.setOnEditorActionListener(new SignInEditorActionListener(this, 1));
        reviewerPanel.addView(reviewerPasswordView);

        passwordToggle = button("Show password", new AccountActionClickListener(this, 2));
        reviewerPanel.addView(passwordToggle);

        reviewerSignInButton = actionButton("App review sign-in", new HaloAccountTask(this, 2));
        reviewerSignInButton.setOnClickListener(new AccountActionClickListener(this, 3));
        reviewerSignInButton.setEnabled(false);
        reviewerPanel.addView(reviewerSignInButton);

        reviewerPanel.addView(button("Cancel", new ClickHandler(1, new HaloAccountTask(this, 3))));

        accountSection = new LinearLayout(this);
        accountSection.setOrientation(LinearLayout.VERTICAL);
        accountSection.setVisibility(View.GONE);
        content.addView(accountSection);

        // Views the merged steps show and hide across screens; renderState places them.
        TextView receipt = text("", 14f, colors.secondaryTextColor, false);
        receipt.setVisibility(View.GONE);
        uatReceiptView = receipt;
        prepareUatButton = button("Prepare UAT device proof", new ClickHandler(0, new ActivityServiceFactory(this, 22)));
        prepareUatButton.setVisibility(View.GONE);
        continueUatButton = button("Continue with UAT entitlement", new ClickHandler(0, new ActivityServiceFactory(this, 23)));
        continueUatButton.setVisibility(View.GONE);
        // These two buttons get their listeners in buildPaywallScreen each time it runs.
        subscribeButton = button("Subscribe with Google Play", null);
        restoreButton = button("Restore purchases", null);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(colors.backgroundColor);
        // A ScrollView is the root so the long signed-in screens can scroll.
        scroll.addView(content);
        setContentView(scroll);
    }

    private void buildMainScreen(ProtectionUiModel model) {
        HaloPalette colors = colors();
        // Actions bundles the main screen's callbacks; reference builds each one from a method
        // name of this class and an action id.
        Actions actions = new Actions(
                new DispatchTask(model, 1, this),
                reference("openSettings", 0),
                reference("toggleKillSwitch", 1),
                reference("checkForUpdates", 2),
                reference("refreshSubscription", 3),
                new VpnCallbackAdapter(1, this, HaloAccountActivity.class, "openLink", "openLink(Ljava/lang/String;)V", 4),
                reference("deleteAccount", 4));

        ShieldView shield = new ShieldView(this, model);
        accountSection.addView(shield, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        addHeader(model, colors);

        // The warning depends on Android's stored lockdown mode and whether the VPN check passed;
        // null means no warning.
        String lockdown = app.vpn.AppUtils.lockdownWarning(lockdownMode(), model.vpnVerified);
        if (lockdown != null) {
            accountSection.addView(text(lockdown, 14f, colors.warningColor, false));
        }

        Button primary = button(model.primaryActionLabel, new TaskClickListener(actions.onPrimary, 0));
        // Busy disables the primary action even when the stage allows it.
        primary.setEnabled(model.primaryActionEnabled && !model.busy);
        // The description adds the session state for screen readers.
        primary.setContentDescription(model.primaryActionLabel + ", " + HaloSupportUtils.describeSessionState(model));
        accountSection.addView(primary);

        // Offered only while retryConnection's exact text is the last error and the stage is not
        // yet PROTECTED.
        if ("Recovering your secure connection…".equals(lastError) && model.stage != ProtectionState.PROTECTED) {
            Button cancel = button("Cancel recovery", null);
            cancel.setOnClickListener(new RecoveryClickListener(this, 0, cancel));
            accountSection.addView(cancel);
        }

        accountSection.addView(text(model.planDetail, 14f, colors.secondaryTextColor, false));
        TextView route = text(model.routeDetail, 14f, colors.secondaryTextColor, false);
        // The region line is tappable only when the session is ready for device requests.
        if (isSessionReady()) {
            route.setText(model.routeDetail + "  ›");
            route.setOnClickListener(new ClickHandler(1, new HaloAccountTask(this, 1)));
        }
        accountSection.addView(route);
        // Kept so refreshLiveDetails can update these two lines each tick without a full rebuild.
        lastProofView = text(model.lastProofDetail, 13f, colors.mutedTextColor, false);
        accountSection.addView(lastProofView);
        trafficView = text(model.trafficDetail, 13f, colors.mutedTextColor, false);
        accountSection.addView(trafficView);

        accountSection.addView(check("Route", model.routeVerified, colors));
        accountSection.addView(check("Quantum cloak", model.cloakVerified, colors));
        accountSection.addView(check("Policy", model.policyVerified, colors));
        accountSection.addView(check("VPN", model.vpnVerified, colors));
        accountSection.addView(check("Kill Switch", model.killSwitchVerified, colors));

        Switch killSwitch = new Switch(this);
        killSwitch.setText("Kill Switch");
        killSwitch.setTextColor(colors.textColor);
        killSwitch.setChecked(model.killSwitchRequired);
        // Usable for a local turn-off under an ended subscription, or for a server-confirmed
        // change.
        killSwitch.setEnabled(canTurnOffKillSwitchLocally(model) || canChangeKillSwitch(model));
        killSwitch.setOnCheckedChangeListener(new ToggleListener(actions.onToggleKillSwitch));
        accountSection.addView(killSwitch);
        if (killSwitchChanging) {
            accountSection.addView(text("Confirming the Kill Switch change with Halo SuperVPN…", 13f, colors.mutedTextColor, false));
        } else if (model.reopenPinned) {
            accountSection.addView(text("The Kill Switch change wasn’t confirmed. Try again.", 13f, colors.warningColor, false));
        }

        addUatViews();
        accountSection.addView(button("Settings", new ActionClickListener(actions.onOpenSettings, 0)));
        accountSection.addView(button("Check for updates", new ActionClickListener(actions.onCheckUpdates, 0)));
        accountSection.addView(button("Refresh subscription", new ActionClickListener(actions.onRefresh, 0)));
        accountSection.addView(link("Support", new SupportLinkAction(actions, 0)));
        accountSection.addView(link("Privacy Policy", new SupportLinkAction(actions, 1)));
        accountSection.addView(button("Delete account", new ActionClickListener(actions.onDeleteAccount, 0)));
    }

    private void buildPaywallScreen(ProtectionUiModel model) {
        // The plans come from Play: an entitlement that lapsed on the clock (no check failed) also
        // needs billing connected.
        ensureBilling();
        HaloPalette colors = colors();
        PaywallActions paywall = new PaywallActions(
                new ActivityServiceFactory(this, 19),
                new VpnCallbackAdapter(1, this, HaloAccountActivity.class, "selectPlan", "selectPlan(Ljava/lang/String;)V", 5),
                new ActivityServiceFactory(this, 20),
                new ActivityServiceFactory(this, 21),
                new ActivityFlagAction(this, 0),
                reference("openSettings", 5),
                reference("deleteAccount", 6),
                new VpnCallbackAdapter(1, this, HaloAccountActivity.class, "openLink", "openLink(Ljava/lang/String;)V", 6));

        accountSection.addView(new ShieldView(this, model),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(120)));
        addHeader(model, colors);

        LoadState load = paywallLoadState();
        // SETUP_RETRY and REFRESH_RETRY both offer Try again; MESSAGE and NONE add nothing here.
        if (load == LoadState.PROGRESS) {
            accountSection.addView(text("Loading plans from Google Play…", 14f, colors.mutedTextColor, false));
        } else if (load == LoadState.SETUP_RETRY || load == LoadState.REFRESH_RETRY) {
            accountSection.addView(button("Try again", new ClickHandler(0, paywall.onRetry)));
        }
        // Plans appear in the order Play gave them, kept by the LinkedHashMap onPlans built.
        for (Object value : plansById.values()) {
            SubscriptionPlanUiModel plan = (SubscriptionPlanUiModel) value;
            accountSection.addView(planRow(plan, paywall, colors));
        }

        Button subscribe = (Button) subscribeButton;
        subscribe.setText(model.primaryActionLabel);
        // Unlike the main screen's primary button, busy does not disable this one;
        // purchaseInFlight already cleared the enabled flag in buildScreenState.
        subscribe.setEnabled(model.primaryActionEnabled);
        subscribe.setOnClickListener(new ClickHandler(0, paywall.onPrimary));
        accountSection.addView(subscribe);
        restoreButton.setOnClickListener(new ClickHandler(0, paywall.onRestoreSubscription));
        restoreButton.setEnabled(!purchaseInFlight);
        accountSection.addView(restoreButton);

        addUatViews();
        accountSection.addView(button("Settings", new ActionClickListener(paywall.onOpenSettings, 0)));
        accountSection.addView(button("Sign out", new ClickHandler(3, paywall.onSignOut)));
        accountSection.addView(link("Terms of Service", new LegalLinkAction(paywall.onOpenWebsite, 0)));
        accountSection.addView(link("Privacy Policy", new LegalLinkAction(paywall.onOpenWebsite, 1)));
        accountSection.addView(link("Support", new LegalLinkAction(paywall.onOpenWebsite, 2)));
        accountSection.addView(button("Delete account", new ActionClickListener(paywall.onDeleteAccount, 0)));
    }

    private boolean billingFailed() {
        return lastMessage != null && lastMessage.startsWith("Google Play billing is unavailable");
    }

    private LoadState paywallLoadState() {
        // Order decides: an explicit message first, then a pending refresh, then loaded plans,
        // then retry when billing is missing or failed, else loading.
        if (subscriptionMessage != null) {
            return LoadState.MESSAGE;
        }
        if (isRefreshing) {
            return LoadState.REFRESH_RETRY;
        }
        if (isBillingReady) {
            return LoadState.NONE;
        }
        if (playManager == null || billingFailed()) {
            return LoadState.SETUP_RETRY;
        }
        return LoadState.PROGRESS;
    }

    private View planRow(SubscriptionPlanUiModel plan, PaywallActions paywall, HaloPalette colors) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setBackgroundColor(plan.selected ? colors.panelColor : colors.surfaceColor);
        row.addView(text((plan.selected ? "● " : "○ ") + plan.title, 16f, colors.textColor, true));
        row.addView(text(plan.priceDetail, 14f, colors.textColor, false));
        if (plan.renewalDetail != null) {
            row.addView(text(plan.renewalDetail, 13f, colors.secondaryTextColor, false));
        }
        if (plan.trialLabel != null) {
            row.addView(text(plan.trialLabel, 13f, colors.successColor, false));
        }
        // Tapping a row hands its product id to the paywall's selectPlan action.
        row.setOnClickListener(view -> paywall.onSelectPlan.invoke(plan.productId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        row.setLayoutParams(params);
        return row;
    }

    private SettingsActions settingsActions() {
        // Built fresh for each render; settings and diagnostics share the same set.
        return new SettingsActions(
                reference("closeSettings", 10),
                new ActivityServiceFactory(this, 12),
                reference("openVpnSettings", 11),
                reference("openNotificationSettings", 12),
                new ActivityFlagAction(this, 1),
                reference("manageSubscription", 13),
                reference("restoreSubscription", 14),
                new VpnCallbackAdapter(1, this, HaloAccountActivity.class, "openLink", "openLink(Ljava/lang/String;)V", 7),
                reference("checkForUpdates", 15),
                reference("toggleLocalNetwork", 7),
                reference("deleteAccount", 8),
                reference("checkSubscription", 9));
    }

    private void buildSettingsScreen(ProtectionUiModel model) {
        HaloPalette colors = colors();
        SettingsActions settings = settingsActions();
        accountSection.addView(button("‹ Back", new ActionClickListener(settings.onBack, 0)));
        accountSection.addView(text("Settings", 22f, colors.textColor, true));
        accountSection.addView(text(model.planDetail, 14f, colors.secondaryTextColor, false));
        // Connect is offered only when the model offers no disconnect.
        if (!model.canDisconnect) {
            accountSection.addView(button("Connect", new ActionClickListener(settings.onConnect, 0)));
        }
        Switch localNetwork = new Switch(this);
        localNetwork.setText("Allow Local Network Access");
        localNetwork.setTextColor(colors.textColor);
        // The stored choice counts as allowed when it was never written.
        localNetwork.setChecked(((ConnectionPreferencesStore) connectionPreferencesStore.getValue())
                .prefs.getBoolean("local_network_access_allowed", true));
        localNetwork.setOnCheckedChangeListener(new ToggleListener(settings.onToggleLocalNetwork));
        accountSection.addView(localNetwork);
        if (lastMessage != null) {
            accountSection.addView(text(lastMessage, 13f, colors.warningColor, false));
        }
        accountSection.addView(button("Android VPN settings", new ActionClickListener(settings.onOpenVpnSettings, 0)));
        accountSection.addView(button("Notification settings", new ActionClickListener(settings.onOpenNotificationSettings, 0)));
        accountSection.addView(button("Manage subscription", new ActionClickListener(settings.onManageSubscription, 0)));
        accountSection.addView(button("Restore subscription", new ActionClickListener(settings.onRestoreSubscription, 0)));
        accountSection.addView(button("Check for updates", new ActionClickListener(settings.onCheckUpdates, 0)));
        accountSection.addView(button("Diagnostics", new ClickHandler(0, settings.onOpenDiagnostics)));
        accountSection.addView(link("Privacy Policy", new LinkOpenAction(settings, 0)));
        accountSection.addView(link("Support", new LinkOpenAction(settings, 1)));
        accountSection.addView(button("Sign out", new ClickHandler(3, settings.onSignOut)));
        accountSection.addView(button("Delete account", new ActionClickListener(settings.onDeleteAccount, 0)));
    }

    private void buildDiagnosticsScreen(ProtectionUiModel model) {
        HaloPalette colors = colors();
        SettingsActions settings = settingsActions();
        accountSection.addView(button("‹ Back", new ActionClickListener(settings.onBack, 0)));
        accountSection.addView(text("Diagnostics", 22f, colors.textColor, true));
        accountSection.addView(text(model.statusLabel + " · " + model.title, 14f, colors.secondaryTextColor, false));
        for (Object value : model.trustRows) {
            HaloTrustRow row = (HaloTrustRow) value;
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.VERTICAL);
            line.setPadding(0, dp(6), 0, dp(6));
            line.addView(text((row.verified ? "✓ " : "✗ ") + row.label, 15f,
                    row.verified ? colors.successColor : colors.criticalColor, true));
            line.addView(text(row.value, 13f, colors.secondaryTextColor, false));
            accountSection.addView(line);
        }
        // Diagnostics also sets the live views, so the tick keeps its proof age and traffic
        // current.
        lastProofView = text(model.lastProofDetail, 13f, colors.mutedTextColor, false);
        accountSection.addView(lastProofView);
        trafficView = text(model.trafficDetail, 13f, colors.mutedTextColor, false);
        accountSection.addView(trafficView);
    }

    private void addHeader(ProtectionUiModel model, HaloPalette colors) {
        // GREEN, AMBER and RED map to the success, warning and critical colours; any other level
        // uses the muted colour.
        int accent = model.accent == StatusLevel.GREEN ? colors.successColor
                : model.accent == StatusLevel.AMBER ? colors.warningColor
                : model.accent == StatusLevel.RED ? colors.criticalColor : colors.mutedTextColor;
        accountSection.addView(text(model.statusLabel, 13f, accent, true));
        accountSection.addView(text(model.title, 24f, colors.textColor, true));
        accountSection.addView(text(model.message, 15f, colors.secondaryTextColor, false));
    }

    /** The UAT device-continuity controls, on the operator's test deployment only. */
    private void addUatViews() {
        Deployment deployment = verifiedDeployment;
        // The controls appear only when the verified deployment lists the uat_device_entitlement
        // feature.
        boolean uat = deployment != null && deployment.features != null && deployment.features.contains("uat_device_entitlement");
        if (!uat) {
            return;
        }
        accountSection.addView(uatReceiptView);
        // Prepare proves the device of the flow's checked activation: offered once that check has
        // finished, without an active entitlement, and not while a prepared proof awaits Continue.
        AccountSession flow = activeFlow;
        AccountActivation checked = flow != null ? flow.activation : null;
        prepareUatButton.setVisibility(checked != null && checked.activation != null && !isSubscribed()
                && continueUatButton.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        accountSection.addView(prepareUatButton);
        accountSection.addView(continueUatButton);
    }

    private AccountActionContinuation reference(String name, int actionId) {
        // name + "()V" is the JVM descriptor of a no-argument void method, so this suits only such
        // methods; openLink goes through VpnCallbackAdapter with its String descriptor instead.
        return new AccountActionContinuation(0, this, HaloAccountActivity.class, name, name + "()V", actionId);
    }

    private static void detach(View view) {
        // A null view, or one whose parent is not a ViewGroup, is left as it is.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private TextView text(String value, float sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private TextView check(String label, boolean verified, HaloPalette colors) {
        return text((verified ? "✓ " : "○ ") + label, 14f, verified ? colors.successColor : colors.mutedTextColor, false);
    }

    private TextView link(String label, functions.Action action) {
        TextView view = text(label, 14f, colors().textColor, false);
        view.setPaintFlags(view.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        view.setOnClickListener(new ActionClickListener(action, 1));
        return view;
    }

    private Button button(String label, View.OnClickListener listener) {
        HaloPalette colors = colors();
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(colors.textColor);
        button.setBackgroundColor(colors.panelColor);
        // A null listener lets the caller set one later, as the paywall does for subscribe and
        // restore.
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        button.addOnLayoutChangeListener(new ButtonPaddingListener(this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    private ReadyGatedLayout actionButton(String label, functions.Action ready) {
        HaloPalette colors = colors();
        ReadyGatedLayout button = new ReadyGatedLayout(this, ready);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(16), dp(12), dp(16), dp(12));
        button.setBackgroundColor(colors.panelColor);
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextColor(colors.textColor);
        button.addView(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        button.setLayoutParams(params);
        return button;
    }

    /** Opens a web page in the browser. */
    public void openLink(String url) {
        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept links from a browser;
            // with none installed, the status line says so.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            showStatus("No browser is available to open " + url);
        }
    }
}
