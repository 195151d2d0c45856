package app.halo.account;

import com.lightningflow.halo.HaloAccountActivity;

import app.halo.session.Session;
import runtime.Checks;

public final class ResumeRunnable implements Runnable {
    public final long generation;
    public final HaloAccountActivity activity;
    public final Session session;

    public ResumeRunnable(long j, HaloAccountActivity haloAccountActivity, Session session) {
        this.generation = j;
        this.activity = haloAccountActivity;
        this.session = session;
    }

    @Override
    public final void run() {
        long j = this.generation;
        HaloAccountActivity haloAccountActivity = this.activity;
        Session session = this.session;
        // A newer kill-switch change since this was posted changes the generation, so stale resumes do nothing.
        if (j != haloAccountActivity.killSwitchChangeGeneration) {
            return;
        }
        // killSwitchChanging is cleared and the state re-rendered whether or not the session matched.
        haloAccountActivity.killSwitchChanging = false;
        if (Checks.areEqual(haloAccountActivity.session, session)) {
            haloAccountActivity.killSwitchChangeFailed = true;
        }
        haloAccountActivity.renderState();
    }
}
