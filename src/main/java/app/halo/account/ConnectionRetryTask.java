package app.halo.account;

import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import com.lightningflow.halo.HaloAccountActivity;

/**
 * A Runnable class used in HaloAccountActivity.
 *
 * Kind 0 checks the tunnel proof and reschedules itself while attempts are left;
 * any other kind retries the connection.
 */
public final class ConnectionRetryTask implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final int attemptsLeft;

    public ConnectionRetryTask(HaloAccountActivity activity, int attemptsLeft, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.attemptsLeft = attemptsLeft;
    }

    @Override
    public void run() {
        HaloAccountActivity activity = this.activity;
        int attemptsLeft = this.attemptsLeft;
        // Kind 0 polls every 2000 ms. With attemptsLeft 3 the proof is checked four times, about 6
        // s apart in total, before the last message stays: "Recovering" while the service still
        // holds a tunnel, the failure once it holds none.
        switch (kind) {
            case 0:
                // Polling stops silently if the screen is going away, no refresh is pending, or a
                // connection is no longer requested.
                if (activity.isFinishing() || activity.isDestroyed() || !activity.hasPendingRefresh
                        || !activity.connectState().isConnectRequested()) return;
                HaloTunnelProofSnapshot proof = HaloTunnelProofStore.get();
                boolean engineVerified = proof != null
                        && HaloTunnelProofSnapshot.isKillSwitchSafe(proof, System.currentTimeMillis());
                // Null clears the error, so a verified proof removes any earlier progress message.
                activity.lastError = engineVerified ? null
                        : attemptsLeft > 0 ? "Securing your connection…"
                        : !activity.isDisconnected() ? "Recovering your secure connection…"
                        : "Halo SuperVPN couldn’t finish connecting. Try again or disconnect.";
                activity.renderState();
                if (!engineVerified && attemptsLeft > 0) {
                    activity.mainHandler.postDelayed(
                            new ConnectionRetryTask(activity, attemptsLeft - 1, 0), 2000L);
                }
                return;
            default:
                // The count passed on is one less than this task was created with.
                activity.retryConnection(attemptsLeft - 1);
                return;
        }
    }
}
