/*
 * Runnable that, when run, hands one stored CredentialCancelError to the owner's listener, fetched
 * at run time, via onEvent. kind selects among cases 0, 1 and any other value, but each case makes
 * the same call, so kind does not change the outcome.
 */
package app.task;

import app.credentials.CredentialCancelError;

public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final HaloProbeTargets owner;
    public final CredentialCancelError event;

    public DispatchRunnable(HaloProbeTargets haloProbeTargets, CredentialCancelError credentialCancelError, int i) {
        this.kind = i;
        this.owner = haloProbeTargets;
        this.event = credentialCancelError;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.getListener().onEvent(this.event);
                return;
            case 1:
                this.owner.getListener().onEvent(this.event);
                return;
            default:
                this.owner.getListener().onEvent(this.event);
                return;
        }
    }
}
