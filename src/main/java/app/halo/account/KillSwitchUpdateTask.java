/*
 * Carries a kill switch change through two steps. The first constructor builds kind 0, which runs
 * in the background: it resolves the deployment, syncs the activation with the requested setting
 * and checks that the parsed session reports the same killSwitchRequired value. On success it
 * posts a kind 1 task, built by the second constructor, to the UI thread; any exception posts a
 * ResumeRunnable instead. Kind 1 saves the preference and records the deployment only while the
 * generation, session and activation still match the activity's, then re-renders.
 */
package app.halo.account;

import app.halo.session.Activation;
import app.halo.session.Session;

import app.halo.ApiClient;
import app.halo.HaloSdpnSync;
import app.protection.SdpnSessionParser;

import clock.Deployment;

import com.lightningflow.halo.HaloAccountActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Applies a kill switch preference change: kind 0 validates it in the background,
 * kind 1 saves it on the UI thread.
 */
public final class KillSwitchUpdateTask implements Runnable {
    public final long generation;
    public final HaloAccountActivity activity;
    public final Session session;
    public final Activation activation;
    public final boolean nextEnabled;
    /**
     * Holds the ApiClient for kind 0 and the resolved Deployment for kind 1. Run casts it by kind,
     * so any kind other than 0 expects a Deployment.
     */
    public final Object params;
    public final int kind;

    public KillSwitchUpdateTask(ApiClient client, Activation activation, HaloAccountActivity current,
                                boolean nextEnabled, long generation, Session session) {
        this.kind = 0;
        this.params = client;
        this.activation = activation;
        this.activity = current;
        this.nextEnabled = nextEnabled;
        this.generation = generation;
        this.session = session;
    }

    public KillSwitchUpdateTask(
            long generation,
            HaloAccountActivity activity,
            Session session,
            Activation activation,
            boolean nextEnabled,
            Deployment target) {
        this.kind = 1;
        this.generation = generation;
        this.activity = activity;
        this.session = session;
        this.activation = activation;
        this.nextEnabled = nextEnabled;
        this.params = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                ApiClient client = (ApiClient) params;
                Activation activation = this.activation;
                HaloAccountActivity current = activity;
                boolean nextEnabled = this.nextEnabled;
                long generation = this.generation;
                Session session = this.session;
                try {
                    Deployment target = client.resolveDeployment(null);
                    HaloSdpnSync sync = ApiClient.syncWithoutInspection(
                            client, target, activation, current.activationStore, null, null, null, nextEnabled, 56);
                    // When the server does not report the requested kill switch state, the
                    // mismatch goes to the catch below rather than on to the save step.
                    if (SdpnSessionParser.parseSession(client.config, target, activation, sync).killSwitchRequired
                            != nextEnabled) {
                        throw new IllegalArgumentException(
                                "halo_kill_switch_preference_not_accepted");
                    }
                    current.runOnUiThread(new KillSwitchUpdateTask(
                            generation, current, session, activation, nextEnabled, target));
                } catch (Exception ignored) {
                    // Every failure in this step, whether from resolving, syncing, parsing or the
                    // mismatch, is handled the same way, with the generation and session passed to
                    // ResumeRunnable.
                    current.runOnUiThread(new ResumeRunnable(generation, current, session));
                }
                return;
            case 1:
            default:
                long generation2 = this.generation;
                HaloAccountActivity current2 = activity;
                Session session2 = this.session;
                Activation activation2 = this.activation;
                boolean nextEnabled2 = this.nextEnabled;
                Deployment target = (Deployment) this.params;
                // A changed killSwitchChangeGeneration means a newer change was queued since this
                // one, so the result is dropped without rendering.
                if (generation2 == current2.killSwitchChangeGeneration) {
                    // The changing flag is cleared for the current generation even when the
                    // session or activation has moved on and nothing is saved.
                    current2.killSwitchChanging = false;
                    if (Intrinsics.areEqual(current2.session, session2)
                            && Intrinsics.areEqual(current2.activationStore.current(), activation2)) {
                        try {
                            // commit is used rather than apply so a failed write is seen here. A
                            // failure leaves verifiedDeployment unchanged and sets killSwitchChangeFailed.
                            if (!current2.getKillSwitchStore().prefs.edit()
                                    .putBoolean("kill_switch_enabled", nextEnabled2).commit()) {
                                throw new IllegalStateException("halo_kill_switch_preference_save_failed");
                            }
                            current2.verifiedDeployment = target;
                        } catch (Exception ignored2) {
                            current2.killSwitchChangeFailed = true;
                        }
                        current2.killSwitchChanging = false;
                        current2.renderState();
                        return;
                    }
                    // The session or activation changed while the check ran, so the preference and
                    // verifiedDeployment stay as they were and only the view is refreshed.
                    current2.renderState();
                    return;
                }
                return;
        }
    }
}
