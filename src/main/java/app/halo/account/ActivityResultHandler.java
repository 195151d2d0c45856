/*
 * Serves the account activity both as an activity-result callback and as a one-argument function.
 * As a callback it finishes the VPN permission request: it matches the result either to a request
 * made without a generation or to the pending connect entry for the stored generation, then
 * resumes or abandons the connection. As a function, kind 1 requests region settings for a chosen
 * region and any other kind clears the activation store when given a session.
 */
package app.halo.account;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.halo.session.ActivationStore;
import app.halo.session.Session;

import app.halo.HaloRegionPreference;

import com.lightningflow.halo.HaloAccountActivity;

import connect.PendingConnect;

import functions.ProbeFunction;

import app.common.VoidResult;

import runtime.Checks;

public final class ActivityResultHandler implements ActivityResultCallback, ProbeFunction {

    public final int kind;

    public final HaloAccountActivity activity;

    public ActivityResultHandler(HaloAccountActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        ActivityResult activityResult = (ActivityResult) result;
        HaloAccountActivity it = this.activity;
        // Both are read before connectGeneration is cleared below, so the matching uses the values
        // as they stood when the result arrived.
        Long generation = it.connectGeneration;
        PendingConnect cache = it.pendingConnect;

        // RESULT_OK resumes only if a connect is still requested. Any other code drops the
        // request.
        if (generation == null && it.consentAskedWithoutGeneration) {
            it.consentAskedWithoutGeneration = false;

            // A RESULT_OK with no connect still requested does not return; it falls through and
            // clears connectGeneration.
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                if (it.getConnectIntentStore().isConnectRequested()) {
                    it.resumeConnection();
                    return;
                }
            } else {
                it.getConnectIntentStore().clearConnectRequest();
                it.renderState();
                return;
            }
        }

        // Cleared before the generation match, whatever the outcome below.
        it.connectGeneration = null;

        if (generation != null) {
            long genValue = generation.longValue();

            // The result counts only if the pending connect is still active for this exact
            // generation, e.g. stored 7 against pending 8 is ignored silently; if the connect
            // request was withdrawn, the pending entry is left in place.
            if (cache.active && cache.generation == genValue) {
                if (it.getConnectIntentStore().isConnectRequested()) {
                    // The pending entry is cleared before the outcome is applied, for OK and
                    // refusal alike.
                    cache.clear();

                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        it.resumeConnection();
                    } else {
                        it.getConnectIntentStore().clearConnectRequest();
                        it.showStatus(
                                "Android VPN permission is required before Halo SuperVPN can protect this device.");
                    }
                }
            }
        }
    }

    @Override
    public final Object invoke(Object obj) {
        HaloAccountActivity it = this.activity;

        switch (this.kind) {
            case 1:
                HaloRegionPreference region = (HaloRegionPreference) obj;
                Checks.checkNotNullParameter(region, "it");
                it.requestRegionSettings(region);
                return VoidResult.INSTANCE;
            default:
                Session session = (Session) obj;
                Checks.checkNotNullParameter(session, "it");
                ActivationStore activationStore = it.activationStore;

                // A null store is treated as an uninitialized late property and throws instead of
                // returning.
                if (activationStore != null) {
                    activationStore.clear();
                    return VoidResult.INSTANCE;
                }

                Checks.throwUninitializedPropertyAccessException("activationStore");
                throw null;
        }
    }
}
