/*
 * Backs the account activity's no-argument callbacks, chosen by kind. Kinds 0 to 9 build a new
 * store or helper tied to the activity, kinds 10 and 27 answer boolean queries, and the rest react
 * to buttons and dialogs by changing activity fields, starting flows or opening links. Kinds 22
 * and 23 disable the tapped button and queue a proof task on the activity's backgroundExecutor.
 * Branches that act rather than build or query return the shared VoidResult.
 */
package app.halo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import app.halo.session.AccountSession;
import app.halo.session.CheckCache;
import app.halo.session.RequestStore;
import app.halo.session.Session;
import app.halo.session.SessionStore;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.billing.PlaySubscriptionManager;

import functions.Action;

import java.security.KeyStore;

import app.common.VoidResult;

import vpn.internal.ConnectIntentStore;
import vpn.internal.ConnectionPreferencesStore;
import vpn.internal.DisclosureStore;
import vpn.internal.KillSwitchStore;
import vpn.internal.LockdownPreferences;

import runtime.Checks;

import text.StringUtils;

import app.halo.ui.ConnectTimingStore;
import app.halo.ui.HaloPalette;
import app.halo.ui.SettingsStore;

public final class ActivityServiceFactory implements Action {

    /**
     * Picks the branch; every value above 28 falls to the default, which shows the reviewer panel.
     */
    public final int kind;

    public final HaloAccountActivity activity;

    public ActivityServiceFactory(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Each factory branch returns a new instance on every invoke.
                HaloAccountActivity it = this.activity;
                return new HaloPalette(it);
            case 1:
                HaloAccountActivity it2 = this.activity;
                return new ConnectTimingStore(it2);
            case 2:
                HaloAccountActivity it3 = this.activity;
                return new CheckCache(it3);
            case 3:
                HaloAccountActivity it4 = this.activity;
                // The pending sign-out store pairs a private preferences file with the Android
                // keystore, which load(null) opens without a stream or password.
                SharedPreferences prefs =
                        it4.getSharedPreferences("halo_pending_sign_out_v1", Context.MODE_PRIVATE);
                Checks.checkNotNullExpressionValue(prefs, "getSharedPreferences(...)");
                KeyStore keyStore;
                try {
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                } catch (Exception ex) {
                    // Checked key store errors leave through rethrowUnchecked, so invoke needs no
                    // throws clause; the helper always throws, so this throw is never reached.
                    throw rethrowUnchecked(ex);
                }
                return new SessionStore(prefs, keyStore);
            case 4:
                HaloAccountActivity it5 = this.activity;
                return new ConnectionPreferencesStore(it5);
            case 5:
                HaloAccountActivity it6 = this.activity;
                return new KillSwitchStore(it6);
            case 6:
                HaloAccountActivity it7 = this.activity;
                return new LockdownPreferences(it7);
            case 7:
                HaloAccountActivity it8 = this.activity;
                return new ConnectIntentStore(it8);
            case 8:
                HaloAccountActivity it9 = this.activity;
                return new DisclosureStore(it9);
            case 9:
                HaloAccountActivity it10 = this.activity;
                return new RequestStore(it10);
            case 10:
                HaloAccountActivity it11 = this.activity;
                // The built state is discarded; only isSessionReady decides the boxed value
                // returned.
                it11.buildScreenState();
                return it11.isSessionReady();
            case 11:
                HaloAccountActivity it12 = this.activity;
                it12.subscriptionMessage = null;
                it12.openLink("https://vpn.example/account");
                return VoidResult.INSTANCE;
            case 12:
                HaloAccountActivity it13 = this.activity;
                it13.overlayPage = SettingsStore.DIAGNOSTICS;
                it13.renderState();
                return VoidResult.INSTANCE;
            case 13:
                HaloAccountActivity it14 = this.activity;
                it14.subscriptionMessage = null;
                PlaySubscriptionManager play = it14.playManager;

                // With no billing manager the restore tap falls back to checkSubscriptionExpiry;
                // either way the screen is redrawn.
                if (play != null) {
                    play.restorePurchases();
                } else {
                    it14.checkSubscriptionExpiry();
                }

                it14.renderState();
                return VoidResult.INSTANCE;
            case 14:
                HaloAccountActivity it15 = this.activity;
                it15.disclosureDialog = null;

                // Records acceptance with a version tag and the current wall-clock time; apply
                // writes asynchronously, unlike the commit calls in AccountActionContinuation, so
                // the outcome is not checked.
                DisclosureStore disclosure = (DisclosureStore) it15.disclosureStore.getValue();
                long timestamp = System.currentTimeMillis();

                SharedPreferences prefs2 = disclosure.prefs;
                prefs2.edit()
                        .putString("accepted_version", "2026-11-17")
                        .putLong("accepted_at_ms", timestamp)
                        .apply();

                // VPN access is requested only if a connect request is still recorded.
                if (it15.getConnectIntentStore().isConnectRequested()) {
                    it15.requestVpnAccess();
                }

                return VoidResult.INSTANCE;
            case 15:
                HaloAccountActivity it16 = this.activity;
                it16.disclosureDialog = null;
                // Declining drops the connect request and the purchase-refresh wait, so neither is
                // pending after the dialog closes.
                it16.getConnectIntentStore().clearConnectRequest();
                it16.awaitingPurchaseRefresh = false;
                it16.showStatus(
                        "Halo SuperVPN needs your agreement before it can turn on the VPN.");
                return VoidResult.INSTANCE;
            case 16:
                HaloAccountActivity it17 = this.activity;
                it17.openLink("https://vpn.example/privacy");
                return VoidResult.INSTANCE;
            case 17:
                HaloAccountActivity it18 = this.activity;
                it18.openLink("https://vpn.example/support");
                return VoidResult.INSTANCE;
            case 18:
                HaloAccountActivity it19 = this.activity;

                // A connection check starts only when no deployment is verified yet; the email
                // panel is shown either way.
                if (it19.verifiedDeployment == null) {
                    it19.checkConnection();
                }

                it19.setEmailPanelVisible(true);
                return VoidResult.INSTANCE;
            case 19:
                HaloAccountActivity it20 = this.activity;
                it20.launchPurchaseFlow();
                return VoidResult.INSTANCE;
            case 20:
                PlaySubscriptionManager playManager = this.activity.playManager;

                if (playManager != null) {
                    playManager.restorePurchases();
                }

                return VoidResult.INSTANCE;
            case 21:
                HaloAccountActivity it22 = this.activity;

                // While refreshing, the tap only rechecks expiry; otherwise billing is marked not
                // ready, products are queried again when a manager exists, and the screen is
                // redrawn.
                if (it22.isRefreshing) {
                    it22.checkSubscriptionExpiry();
                } else {
                    it22.isBillingReady = false;

                    if (it22.playManager != null) {
                        it22.playManager.queryProducts();
                    }

                    it22.renderState();
                }

                return VoidResult.INSTANCE;
            case 22:
                HaloAccountActivity it23 = this.activity;
                AccountSession flow = it23.activeFlow;

                if (flow != null) {
                    Session session = it23.session;

                    if (session != null) {
                        View prepareUatButton = it23.prepareUatButton;

                        // A null button is treated as an uninitialized late property and throws;
                        // once found it is disabled before the task is queued, so further taps on
                        // it are blocked until something re-enables it.
                        if (prepareUatButton == null) {
                            Checks.throwUninitializedPropertyAccessException("prepareUatButton");
                            throw null;
                        }

                        prepareUatButton.setEnabled(false);

                        // Kinds 22 and 23 differ only in the button they disable and the mode
                        // passed to UatProofRunnable, 4 or 5; both need an active flow and a
                        // session, otherwise the tap does nothing.
                        it23.backgroundExecutor.execute(
                                new UatProofRunnable(flow, it23, session, 4));
                    }
                }

                return VoidResult.INSTANCE;
            case 23:
                HaloAccountActivity it24 = this.activity;
                AccountSession flow2 = it24.activeFlow;

                if (flow2 != null) {
                    Session session2 = it24.session;

                    if (session2 != null) {
                        View continueUatButton = it24.continueUatButton;

                        if (continueUatButton == null) {
                            Checks.throwUninitializedPropertyAccessException("continueUatButton");
                            throw null;
                        }

                        continueUatButton.setEnabled(false);

                        it24.backgroundExecutor.execute(
                                new UatProofRunnable(flow2, it24, session2, 5));
                    }
                }

                return VoidResult.INSTANCE;
            case 24:
                HaloAccountActivity it25 = this.activity;
                it25.openLink("https://vpn.example/privacy");
                return VoidResult.INSTANCE;
            case 25:
                HaloAccountActivity it26 = this.activity;
                it26.openLink("https://vpn.example/terms");
                return VoidResult.INSTANCE;
            case 26:
                HaloAccountActivity it27 = this.activity;
                it27.startConnect(false);
                return VoidResult.INSTANCE;
            case 27:
                HaloAccountActivity it28 = this.activity;
                EditText emailInput = it28.emailView;

                if (emailInput == null) {
                    Checks.throwUninitializedPropertyAccessException("emailView");
                    throw null;
                }

                Editable text = emailInput.getText();
                Checks.checkNotNullExpressionValue(text, "getText(...)");

                // True when the email field's text is not blank.
                return !StringUtils.isBlank(text);
            case 28:
                HaloAccountActivity it29 = this.activity;
                it29.startSignIn();
                return VoidResult.INSTANCE;
            default:
                HaloAccountActivity it30 = this.activity;
                it30.setReviewerPanelVisible(true);
                return VoidResult.INSTANCE;
        }
    }

    // Rethrows checked key store exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception is thrown
        // unchanged.
        throw (T) thrown;
    }
}
