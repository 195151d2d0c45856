// Stand-in: an androidx.credentials controller (its result callback) under an invented name.
package app.task;

import app.credentials.CredentialCancelError;

public abstract class HaloProbeTargets {
    /** The controller's CredentialManagerCallback; onEvent is its onError. */
    public interface Listener {
        void onEvent(CredentialCancelError error);
    }

    public abstract Listener getListener();
}
