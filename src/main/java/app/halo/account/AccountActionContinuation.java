/*
 * Runs one of many bound no-argument actions, chosen by the actionId fixed at construction, so a
 * single class stands in for references to methods of several receivers. Ids 0 to 16 cast the
 * receiver to the account activity and drive its screen: overlay pages, the kill switch, local
 * network access, system settings screens, links, subscription checks and region refresh. Id 17
 * asks a FutureTask whether it has finished, and ids 18 and up query the VPN service. Branches
 * that act return the shared VoidResult, while the query branches return their boolean result
 * boxed.
 */
package app.halo.account;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;

import app.halo.ApiClient;
import app.halo.BackendEntitlement;

import com.lightningflow.halo.HaloAccountActivity;
import com.lightningflow.halo.vpn.HaloVpnService;

import functions.Action;

import java.util.concurrent.FutureTask;

import app.common.VoidResult;

import vpn.internal.ConnectionPreferencesStore;

import kotlin.jvm.internal.FunctionReferenceImpl;
import runtime.Checks;

import text.BlankChecker;

import app.halo.ui.ProtectionUiModel;
import app.halo.ui.RegionPickerDialog;
import app.halo.ui.SettingsStore;

public final class AccountActionContinuation extends FunctionReferenceImpl implements Action {

    /**
     * Only this value steers invoke, and each branch casts receiver without checking, so an id
     * paired with the wrong receiver type throws ClassCastException.
     */
    public final int actionId;

    public AccountActionContinuation(
            int arity,
            Object receiver,
            Class ownerClass,
            String name,
            String signature,
            int actionId) {
        // The last argument to super is always 0 whatever the caller passes; actionId is stored
        // apart and is what invoke switches on.
        super(arity, receiver, ownerClass, name, signature, 0);
        this.actionId = actionId;
    }

    @Override
    public final Object invoke() {
        // invoke keeps no state of its own between calls and reads receiver afresh each time, so
        // one instance can be invoked repeatedly.
        switch (this.actionId) {
            case 0:
                HaloAccountActivity it = (HaloAccountActivity) this.receiver;
                it.getClass();
                // Switches the overlay to settings, then redraws from the changed field.
                it.overlayPage = SettingsStore.SETTINGS;
                it.renderState();
                return VoidResult.INSTANCE;
            case 1:
                HaloAccountActivity it2 = (HaloAccountActivity) this.receiver;
                // The state is built once and serves both checks below, so the local path wins
                // whenever canTurnOffKillSwitchLocally is true.
                ProtectionUiModel state = it2.buildScreenState();

                // Lock-down switch path. When isAccountEnding is false, the kill switch preference
                // is written with commit, which is synchronous, so its outcome is known before the
                // VPN is disconnected.
                if (it2.canTurnOffKillSwitchLocally(state)) {
                    try {
                        // When the account is ending the write is skipped but disconnectVpn still
                        // runs; a false commit result is turned into an exception so it takes the
                        // same failure path as a thrown one.
                        if (!HaloAccountActivity.isAccountEnding()
                                && !it2.getKillSwitchStore().prefs.edit()
                                        .putBoolean("kill_switch_enabled", false).commit()) {
                            throw new IllegalStateException(
                                    "halo_kill_switch_preference_save_failed");
                        }
                    } catch (Exception ex) {
                        // On any failure the VPN is left connected. Only killSwitchChangeFailed is set
                        // and the screen redrawn.
                        it2.killSwitchChangeFailed = true;
                        it2.renderState();
                        return VoidResult.INSTANCE;
                    }

                    // Clears any earlier failure flag before disconnecting, so the next redraw
                    // does not show an old error.
                    it2.killSwitchChangeFailed = false;
                    it2.disconnectVpn();
                } else if (it2.canChangeKillSwitch(state)) {
                    // The remote path needs apiClient, session and a current activation; if any is
                    // missing the tap does nothing and the screen is not redrawn, while a null
                    // activationStore is treated as an uninitialized late property and throws.
                    ApiClient apiClient = it2.apiClient;

                    if (apiClient != null) {
                        Session session = it2.session;

                        if (session != null) {
                            ActivationStore activationStore = it2.activationStore;

                            if (activationStore == null) {
                                Checks.throwUninitializedPropertyAccessException("activationStore");
                                throw null;
                            }

                            Activation activation = activationStore.current();

                            if (activation != null) {
                                // Requests the opposite of what the local store holds now, e.g. a
                                // stored true asks the backend to turn the kill switch off.
                                boolean enableKillSwitch = !it2.getKillSwitchStore().isKillSwitchEnabled();
                                it2.killSwitchChangeFailed = false;
                                // Pre-increment gives this request a number distinct from every
                                // earlier one, e.g. with the counter at 4 it becomes 5 and 5 is
                                // handed to the task.
                                long generation = ++it2.killSwitchChangeGeneration;
                                // The changing flag is set and drawn before the task is queued on
                                // the background executor, so the screen shows progress while the
                                // task runs.
                                it2.killSwitchChanging = true;
                                it2.renderState();

                                it2.backgroundExecutor.execute(
                                        new KillSwitchUpdateTask(
                                                apiClient,
                                                activation,
                                                it2,
                                                enableKillSwitch,
                                                generation,
                                                session));
                            }
                        }
                    }
                }

                return VoidResult.INSTANCE;
            case 2:
                HaloAccountActivity it3 = (HaloAccountActivity) this.receiver;
                it3.openLink("https://vpn.example/account");
                return VoidResult.INSTANCE;
            case 3:
                HaloAccountActivity it4 = (HaloAccountActivity) this.receiver;
                BackendEntitlement accountInfo = it4.accountInfo;
                String source = accountInfo != null ? accountInfo.source : null;

                // Device-overlay entitlements only get a notice; any other source goes to the
                // expiry check.
                if (Checks.areEqual(source, "uat_device_overlay")) {
                    it4.showNotice("UAT access is managed by your operator.");
                } else {
                    it4.checkSubscriptionExpiry();
                }

                return VoidResult.INSTANCE;
            case 4:
                // Ids 4, 6 and 8 open the same delete-account dialog, 0 and 5 both open settings,
                // 3 and 14 behave alike, and 2 and 15 open the same link.
                HaloAccountActivity.showDeleteAccountDialog((HaloAccountActivity) this.receiver);
                return VoidResult.INSTANCE;
            case 5:
                HaloAccountActivity it5 = (HaloAccountActivity) this.receiver;
                it5.getClass();
                it5.overlayPage = SettingsStore.SETTINGS;
                it5.renderState();
                return VoidResult.INSTANCE;
            case 6:
                HaloAccountActivity.showDeleteAccountDialog((HaloAccountActivity) this.receiver);
                return VoidResult.INSTANCE;
            case 7:
                HaloAccountActivity it7 = (HaloAccountActivity) this.receiver;
                // Below API level 33 nothing is written and only a status message is shown.
                if (Build.VERSION.SDK_INT < 33) {
                    it7.showStatus("Allow Local Network Access needs Android 13 or later.");
                } else {
                    // Holds the toggled value: an absent key reads as true, so the first tap
                    // writes false.
                    boolean nativeLocalNetworkAllowed =
                            !((ConnectionPreferencesStore) it7.connectionPreferencesStore.getValue())
                                    .prefs.getBoolean("local_network_access_allowed", true);

                    try {
                        if (!((ConnectionPreferencesStore) it7.connectionPreferencesStore.getValue())
                                .prefs.edit()
                                .putBoolean("local_network_access_allowed", nativeLocalNetworkAllowed)
                                .commit()) {
                            throw new IllegalStateException(
                                    "halo_local_network_preference_save_failed");
                        }
                    } catch (Exception ex) {
                        // A failed save returns here, so neither restartVpnService nor renderState
                        // runs.
                        it7.showStatus(
                                "Local network preference could not be saved. Please try again.");
                        return VoidResult.INSTANCE;
                    }

                    // The service is restarted only when isAccountEnding is false. The current
                    // connect generation is passed unchanged.
                    if (!HaloAccountActivity.isAccountEnding()) {
                        it7.restartVpnService(
                                "Reconnecting…",
                                it7.getConnectIntentStore().getConnectGeneration());
                    }

                    // Redraws whether or not the restart happened.
                    it7.renderState();
                }

                return VoidResult.INSTANCE;
            case 8:
                HaloAccountActivity.showDeleteAccountDialog((HaloAccountActivity) this.receiver);
                return VoidResult.INSTANCE;
            case 9:
                HaloAccountActivity it9 = (HaloAccountActivity) this.receiver;
                it9.checkSubscription();
                return VoidResult.INSTANCE;
            case 10:
                HaloAccountActivity it10 = (HaloAccountActivity) this.receiver;

                // Diagnostics goes back to settings; any other screen is cleared.
                it10.overlayPage =
                        it10.overlayPage == SettingsStore.DIAGNOSTICS
                                ? SettingsStore.SETTINGS
                                : null;

                it10.renderState();
                return VoidResult.INSTANCE;
            case 11:
                HaloAccountActivity it11 = (HaloAccountActivity) this.receiver;
                it11.getClass();

                try {
                    // Any exception from startActivity, not only a missing activity, becomes a
                    // status message.
                    it11.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                } catch (Exception ex) {
                    it11.showStatus("Android VPN settings are unavailable on this device.");
                }

                return VoidResult.INSTANCE;
            case 12:
                HaloAccountActivity it12 = (HaloAccountActivity) this.receiver;
                it12.getClass();

                try {
                    // Only ActivityNotFoundException is caught here; any other exception from
                    // startActivity propagates to the caller of invoke.
                    it12.startActivity(
                            new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", "com.lightningflow.halo"));
                } catch (ActivityNotFoundException ex) {
                    it12.showStatus("Notification settings are unavailable on this device.");
                }

                return VoidResult.INSTANCE;
            case 13:
                HaloAccountActivity it13 = (HaloAccountActivity) this.receiver;

                // Unlike ids 2 and 15, this link opens only while a session exists; otherwise the
                // tap is ignored.
                if (it13.session != null) {
                    it13.openLink("https://vpn.example/account");
                }

                return VoidResult.INSTANCE;
            case 14:
                HaloAccountActivity it14 = (HaloAccountActivity) this.receiver;
                BackendEntitlement entitlement = it14.accountInfo;
                String src = entitlement != null ? entitlement.source : null;

                if (Checks.areEqual(src, "uat_device_overlay")) {
                    it14.showNotice("UAT access is managed by your operator.");
                } else {
                    it14.checkSubscriptionExpiry();
                }

                return VoidResult.INSTANCE;
            case 15:
                HaloAccountActivity it15 = (HaloAccountActivity) this.receiver;
                it15.openLink("https://vpn.example/account");
                return VoidResult.INSTANCE;
            case 16:
                HaloAccountActivity it16 = (HaloAccountActivity) this.receiver;
                // startupDone stays true only while a status request remains pending after
                // requestRegionSettings.
                it16.startupDone = true;
                RegionPickerDialog picker = it16.regionPicker;

                if (picker != null) {
                    // The picker enters its changing state, with retry and unavailable cleared,
                    // before the request is made.
                    picker.changingRegion = true;
                    picker.showTryAgain = false;
                    picker.unavailable = false;
                    picker.rebuild();
                }

                // Null requests region settings with no chosen region; ActivityResultHandler kind
                // 1 calls the same method with a chosen one.
                it16.requestRegionSettings(null);

                // If requestRegionSettings left nothing pending, the dialog is shown at once with the
                // current formatter.
                if (!it16.statusRequestPending) {
                    it16.startupDone = false;
                    RegionPickerDialog picker2 = it16.regionPicker;

                    if (picker2 != null) {
                        picker2.showFor(it16.regionSettings, true);
                    }
                }

                return VoidResult.INSTANCE;
            case 17:
                // Needs a FutureTask receiver and returns its isDone boxed.
                return ((FutureTask) this.receiver).isDone();
            case 18:
                HaloVpnService service = (HaloVpnService) this.receiver;
                BlankChecker blankChecker = HaloVpnService.REASON_PATTERN;
                // Ids 18 and 20 return isStopping; 19 and the default branch (21) return the
                // relayCancelled they are bound to.
                return service.isStopping();
            case 19:
                HaloVpnService service2 = (HaloVpnService) this.receiver;
                BlankChecker blankChecker2 = HaloVpnService.REASON_PATTERN;
                return service2.relayCancelled();
            case 20:
                HaloVpnService service3 = (HaloVpnService) this.receiver;
                BlankChecker blankChecker3 = HaloVpnService.REASON_PATTERN;
                return service3.isStopping();
            default:
                HaloVpnService service4 = (HaloVpnService) this.receiver;
                BlankChecker blankChecker4 = HaloVpnService.REASON_PATTERN;
                return service4.relayCancelled();
        }
    }

    /**
     * Binds relayCancelled of the given service with no arguments; id 21 has no case of its own
     * and is handled by the default branch of invoke.
     */
    public AccountActionContinuation(HaloVpnService service) {
        super(0, service, HaloVpnService.class, "relayCancelled", "relayCancelled()Z", 0);
        this.actionId = 21;
    }
}
