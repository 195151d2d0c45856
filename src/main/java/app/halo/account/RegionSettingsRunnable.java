/*
 * Loads verified region settings off the UI thread and hands the outcome to a RegionSwitchTask on
 * the UI thread. run resolves the deployment, requires the activity's activation store and asks
 * the client for the settings. On any Exception it logs the error code and records it in a shared
 * reference instead. The task is posted in both cases: on failure the loaded settings are null and
 * the error is set, and on success the error stays null.
 */
package app.halo.account;

import android.util.Log;

import app.halo.ApiClient;
import app.halo.HaloRegionPreference;
import app.halo.VerifiedHaloRegionSettings;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;
import clock.Deployment;
import runtime.Checks;
import kotlin.jvm.internal.Ref;
import text.BlankChecker;

public final class RegionSettingsRunnable implements Runnable {
    public final ApiClient client;
    public final Activation activation;
    public final HaloAccountActivity activity;
    public final Session session;
    public final HaloRegionPreference settings;
    public final int index;
    public final Long timestamp;
    public final HaloRegionPreference fallbackSettings;

    public RegionSettingsRunnable(ApiClient client, Activation activation, HaloAccountActivity activity, Session session, HaloRegionPreference settings, int index, Long timestamp, HaloRegionPreference fallbackSettings) {
        this.client = client;
        this.activation = activation;
        this.activity = activity;
        this.session = session;
        this.settings = settings;
        this.index = index;
        this.timestamp = timestamp;
        this.fallbackSettings = fallbackSettings;
    }

    @Override
    public final void run() {
        ApiClient client = this.client;
        Activation activation = this.activation;
        HaloAccountActivity activity = this.activity;
        Session session = this.session;
        HaloRegionPreference settings = this.settings;
        int index = this.index;
        Long timestamp = this.timestamp;
        HaloRegionPreference fallbackSettings = this.fallbackSettings;

        // The error value stays null on success and is set to the error code when loading fails.
        Ref.ObjectRef error = new Ref.ObjectRef();

        // loaded stays null when any step in the try throws, including the activationStore check
        // below.
        VerifiedHaloRegionSettings loaded = null;
        try {
            BlankChecker pattern = ApiClient.REGION_PATTERN;
            Deployment deployment = client.resolveDeployment(null);

            ActivationStore store = activity.activationStore;
            // activationStore must be initialized on the activity before run; otherwise the run
            // fails here, before any request is made.
            if (store == null) {
                Checks.throwUninitialized("activationStore");
                throw null;
            }

            loaded = client.resolveRegionSettings(deployment, activation, store, session, settings);

        } catch (Exception ex) {
            activity.getClass();
            // The error code is stored into error.element inside the log message.
            Log.i("HaloUatProof", "Region settings unavailable: " + String.valueOf(error.element = HaloAccountActivity.errorCodeOf(ex)));
        }

        // Posting happens outside the try, so the task runs on success and on failure alike. It
        // receives the same error reference that the catch filled, plus the untouched index,
        // timestamp and fallback settings.
        HaloAccountActivity activity2;
        (activity2 = activity).runOnUiThread(new RegionSwitchTask(index, activity2, settings, error, loaded, session, activation, timestamp, fallbackSettings));
    }
}
