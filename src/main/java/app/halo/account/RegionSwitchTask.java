/*
 * Applies the reply to a region request on the HaloAccountActivity. Only the reply whose requestId
 * matches the activity's pendingRequestCode is handled. When a region was requested, the outcome
 * is written to timing preferences under "region_change". Then, if the activity is alive and its
 * session and activation are unchanged, the verified settings are stored, the picker is closed or
 * reopened, the VPN service is restarted when the preference changed, and the screen is redrawn.
 */
package app.halo.account;

import android.app.Dialog;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.HaloRegionPreference;
import app.halo.HaloRegionSettings;
import app.halo.VerifiedHaloRegionSettings;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;

import app.halo.ui.ConnectTimingStore;
import app.halo.ui.RegionPickerDialog;
import app.halo.ui.UiFormats;

import java.util.regex.Pattern;

public final class RegionSwitchTask implements Runnable {
    /**
     * Compared with pendingRequestCode, so a newer request makes the reply to an older one stale.
     */
    public final int requestId;
    public final HaloAccountActivity activity;
    public final HaloRegionPreference response;
    /**
     * Holds the error code string; it is read in run(), so it may be set after construction.
     */
    public final Ref.ObjectRef error;
    public final VerifiedHaloRegionSettings regionInfo;
    public final Session session;
    public final Activation activation;
    /**
     * Connect generation at request time; when it is null the VPN service is never restarted.
     */
    public final Long generation;
    public final HaloRegionPreference previousRegion;

    public RegionSwitchTask(int requestId, HaloAccountActivity activity, HaloRegionPreference response, Ref.ObjectRef errorRef, VerifiedHaloRegionSettings regionInfo, Session session, Activation activation, Long generation, HaloRegionPreference previousRegion) {
        this.requestId = requestId;
        this.activity = activity;
        this.response = response;
        this.error = errorRef;
        this.regionInfo = regionInfo;
        this.session = session;
        this.activation = activation;
        this.generation = generation;
        this.previousRegion = previousRegion;
    }

    @Override
    public final void run() {
        // A stale reply changes nothing, not even the pending flags.
        if (this.requestId != this.activity.pendingRequestCode) {
            return;
        }
        this.activity.statusRequestPending = false;
        this.activity.regionRequestFailed = false;
        if (this.response != null) {
            ConnectTimingStore connectTimingStore = this.activity.timingStore.get();
            Object formats = UiFormats.verbAliases;
            String code = (String) this.error.element;
            String outcome;
            // Examples: with regionInfo the outcome is "ok"; code
            // "halo_assignment_region_unavailable" gives "unavailable"; "timeout" gives
            // "failed:timeout"; "Bad-Code" gives "failed:unknown", because upper case and hyphens
            // don't match.
            if (this.regionInfo != null) {
                outcome = "ok";
            } else if (Intrinsics.areEqual(code, "halo_assignment_region_unavailable")) {
                outcome = "unavailable";
            } else if (code != null) {
                // Only well-formed error codes are recorded verbatim.
                Pattern pattern = Pattern.compile("^[a-z0-9_]{1,64}$");
                outcome = pattern.matcher(code).matches() ? "failed:".concat(code) : "failed:unknown";
            } else {
                outcome = "failed:unknown";
            }
            // Each reply overwrites the one stored outcome, and apply() writes it in the
            // background.
            connectTimingStore.timingPrefs.edit().putString("region_change", outcome).apply();
        }
        // The outcome is recorded even when the screen is gone; only the effects below depend on
        // the activity and session.
        if (!this.activity.isFinishing() && !this.activity.isDestroyed() && Intrinsics.areEqual(this.activity.session, this.session)) {
            ActivationStore activationStore = this.activity.activationStore;
            if (activationStore == null) {
                Intrinsics.throwUninitializedPropertyAccessException("activationStore");
                activationStore = null;
            }
            Activation current = activationStore.current();
            Activation activation2 = this.activation;
            // The stored activation must still have the same id; otherwise the reply is dropped.
            if (Intrinsics.areEqual(current != null ? current.activationId : null, activation2.activationId)) {
                if (this.regionInfo != null) {
                    HaloRegionSettings settings = this.regionInfo.settings;
                    this.activity.regionSettings = settings;
                    this.activity.regionPreference = settings.preference;
                }
                // Handles a successful change, or a reply with no requested region; a change that
                // failed to verify skips to the error path at the end.
                if (this.regionInfo != null || this.response == null) {
                    if (this.response != null) {
                        Dialog dialog = this.activity.regionPicker;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        this.activity.regionPicker = null;
                        // The last error is cleared only if no new connect attempt started after
                        // this request.
                        if (Intrinsics.areEqual(this.generation, this.activity.getConnectIntentStore().getConnectGeneration())) {
                            this.activity.lastError = null;
                        }
                    }
                    // The VPN is restarted only when a generation was given and the preference now
                    // differs from the one before the request.
                    if (this.generation != null && !Intrinsics.areEqual(this.activity.regionPreference, this.previousRegion)) {
                        HaloRegionPreference region = this.activity.regionPreference;
                        HaloRegionSettings formatter = this.activity.regionSettings;
                        // The label comes from the settings when they are known, falls back to the
                        // region's display name, and is null when there is no region.
                        String label = region != null ? formatter != null ? formatter.resolveLabel(region) : region.getDisplayName() : null;
                        HaloAccountActivity haloAccountActivity = this.activity;
                        String message;
                        // For label "X" the message is "Switching to X…"; with no label the
                        // generic text is used.
                        if (label == null || (message = androidx.activity.f_2.k("Switching to ", label, "…")) == null) {
                            message = "Switching region…";
                        }
                        haloAccountActivity.restartVpnService(message, this.generation);
                    }
                    this.activity.renderState();
                    if (this.response == null) {
                        // startupDone is read and then cleared, so only the first such reply sees
                        // true.
                        boolean startupDone = this.activity.startupDone;
                        this.activity.startupDone = false;
                        RegionPickerDialog regionPickerDialog = this.activity.regionPicker;
                        if (regionPickerDialog != null) {
                            regionPickerDialog = regionPickerDialog.isShowing() ? regionPickerDialog : null;
                            if (regionPickerDialog != null) {
                                HaloRegionSettings formatter = this.activity.regionSettings;
                                // The second argument is true only when no verified settings
                                // arrived and either no settings are known or startup was already
                                // done.
                                regionPickerDialog.showFor(formatter, this.regionInfo == null && (formatter == null || startupDone));
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                // A requested change that failed: an open picker is shown again with the flag
                // true, and a status message explains the failure.
                RegionPickerDialog regionPickerDialog2 = this.activity.regionPicker;
                if (regionPickerDialog2 != null) {
                    regionPickerDialog2 = regionPickerDialog2.isShowing() ? regionPickerDialog2 : null;
                    if (regionPickerDialog2 != null) {
                        regionPickerDialog2.showFor(this.activity.regionSettings, true);
                    }
                }
                this.activity.showStatus("Couldn’t confirm the connection region.");
            }
        }
    }
}
