package app.task;

import app.credentials.CredentialCancelError;

/**
 * Hands the stored event to the owner's listener when run, on whatever thread runs it.
 */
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
        // Every kind, including values other than 0 and 1, ends in the same onEvent call, so kind
        // does not change the behaviour.
        switch (this.kind) {
            case 0:
                HaloProbeTargets haloProbeTargets = this.owner;
                CredentialCancelError credentialCancelError = this.event;
                haloProbeTargets.getListener().onEvent(credentialCancelError);
                return;
            case 1:
                HaloProbeTargets haloProbeTargets2 = this.owner;
                CredentialCancelError credentialCancelError2 = this.event;
                haloProbeTargets2.getListener().onEvent(credentialCancelError2);
                return;
            default:
                HaloProbeTargets haloProbeTargets3 = this.owner;
                CredentialCancelError credentialCancelError3 = this.event;
                haloProbeTargets3.getListener().onEvent(credentialCancelError3);
                return;
        }
    }
}
