/*
 * Applies an activation to the account screen after UatProofRunnable posts it to the UI thread.
 * The state is applied only while isSessionValid still accepts the flow and session and the flow
 * still holds that activation. Kind 0 also re-enables the continue button, while every other kind
 * only applies the state. A stale session or a replaced activation turns the run into a no-op,
 * apart from kind 0's button once the session check passes.
 */
package app.halo.account;

import android.view.View;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.session.AccountSession;
import app.halo.session.Session;
import app.halo.session.AccountActivation;
import runtime.Checks;

public final class UatRunnable implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final AccountSession flow;
    public final Session session;
    public final AccountActivation activation;

    public UatRunnable(HaloAccountActivity haloAccountActivity, AccountSession accountSession,
            Session session, AccountActivation accountActivation, int i) {
        this.kind = i;
        this.activity = haloAccountActivity;
        this.flow = accountSession;
        this.session = session;
        this.activation = accountActivation;
    }

    @Override
    public final void run() {
        HaloAccountActivity haloAccountActivity = this.activity;
        AccountSession flow = this.flow;
        Session session = this.session;
        AccountActivation activation = this.activation;
        switch (this.kind) {
            case 0:
                // The session check comes first, so a rejected session leaves the button as it
                // was.
                if (!haloAccountActivity.isSessionValid(flow, session)) {
                    return;
                }
                View view = haloAccountActivity.continueUatButton;
                if (view == null) {
                    Checks.uninitialized("continueUatButton");
                    throw null;
                }
                // Kind 0 re-enables the continue button even when the activation below doesn't
                // match.
                view.setEnabled(true);
                // Reference comparison: the state is applied only when the flow still holds this
                // exact activation object.
                if (flow.activation == activation) {
                    haloAccountActivity.applyAccountState(activation);
                    return;
                }
                return;
            default:
                // Runs the same two checks as kind 0 without touching any view, so it needs no
                // initialized continueUatButton.
                if (!haloAccountActivity.isSessionValid(flow, session)) {
                    return;
                }
                if (flow.activation == activation) {
                    haloAccountActivity.applyAccountState(activation);
                    return;
                }
                return;
        }
    }
}
