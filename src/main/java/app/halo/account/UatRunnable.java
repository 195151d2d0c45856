package app.halo.account;

import android.view.View;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.session.AccountSession;
import app.halo.session.Session;
import app.halo.session.AccountActivation;
import runtime.Checks;

/**
 * Applies a created activation on the UI thread. Results for a session that is no longer valid are
 * ignored.
 */
public final class UatRunnable implements Runnable {
    public final int kind;
    public final HaloAccountActivity activity;
    public final AccountSession account;
    public final Session receipt;
    public final AccountActivation key;

    public UatRunnable(HaloAccountActivity haloAccountActivity, AccountSession accountSession,
            Session session, AccountActivation accountActivation, int i) {
        this.kind = i;
        this.activity = haloAccountActivity;
        this.account = accountSession;
        this.receipt = session;
        this.key = accountActivation;
    }

    @Override
    public final void run() {
        HaloAccountActivity haloAccountActivity = this.activity;
        AccountSession session = this.account;
        Session account = this.receipt;
        AccountActivation uatKey = this.key;
        Boolean bool = HaloAccountActivity.cachedFlag;
        switch (this.kind) {
            case 0:
                if (!haloAccountActivity.isSessionValid(session, account)) {
                    return;
                }
                View view = haloAccountActivity.continueUatButton;
                if (view == null) {
                    Checks.uninitialized("continueUatButton");
                    throw null;
                }
                // Kind 0 re-enables the continue button even when the key below doesn't match.
                view.setEnabled(true);
                // Reference comparison: the state is applied only when the session still holds
                // this exact activation object.
                if (session.activation == uatKey) {
                    haloAccountActivity.applyAccountState(uatKey);
                    return;
                }
                return;
            default:
                if (!haloAccountActivity.isSessionValid(session, account)) {
                    return;
                }
                if (session.activation == uatKey) {
                    haloAccountActivity.applyAccountState(uatKey);
                    return;
                }
                return;
        }
    }
}
