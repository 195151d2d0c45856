/*
 * Handles the confirm click of the account-deletion dialog. It claims the shared in-progress flag,
 * takes the VPN down (or only redraws when it is already disconnected), and queues an AccountTask
 * of kind 1 on the activity's background executor, passing the activity's session, client and
 * verified deployment.
 */
package app.halo.account;

import android.content.DialogInterface;

import app.halo.session.DeletionState;
import app.halo.session.Session;

import app.halo.ApiClient;

import clock.Deployment;

import com.lightningflow.halo.HaloAccountActivity;

import java.util.concurrent.RejectedExecutionException;

/**
 * Dialog click listener used in HaloAccountActivity that disconnects the VPN and runs
 * the account deletion task in the background.
 */
public final class DeleteAccountDialogListener implements DialogInterface.OnClickListener {
    public final HaloAccountActivity activity;

    public DeleteAccountDialogListener(HaloAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Session, client and deployment are read once here, so the task gets the values the
        // activity held at the moment of the click.
        HaloAccountActivity activity = this.activity;
        Session session = activity.session;
        // Without a session the click does nothing.
        if (session != null) {
            ApiClient apiClient = activity.apiClient;
            Deployment deployment = activity.verifiedDeployment;
            // inProgress admits one account operation at a time. A tap while it is set is ignored.
            if (DeletionState.inProgress.compareAndSet(false, true)) {
                // renderState runs directly only when the VPN is already down; otherwise only
                // disconnectVpn is called.
                if (!activity.isDisconnected()) {
                    activity.disconnectVpn();
                } else {
                    activity.renderState();
                }
                try {
                    // When the task is accepted, the flag stays set after onClick returns, so
                    // further taps are ignored.
                    activity.backgroundExecutor
                            .execute(new AccountTask(session, activity, apiClient, deployment, 1));
                } catch (RejectedExecutionException ignored) {
                    // A rejected task would leave the flag set, so it is released here so later
                    // taps can start again. The disconnect above is not undone.
                    DeletionState.inProgress.set(false);
                    activity.renderState();
                }
            }
        }
    }
}
