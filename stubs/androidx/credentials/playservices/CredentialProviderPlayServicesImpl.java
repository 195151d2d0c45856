// Stand-in: androidx.credentials.playservices.CredentialProviderPlayServicesImpl (its companion and one R8 lambda).
package androidx.credentials.playservices;

import android.os.CancellationSignal;
import android.util.Log;

import credential.flow.CredentialRequestHandler;
import credential.flow.ResultDeliveryTask;

public final class CredentialProviderPlayServicesImpl {
    public static final Companion Companion = new Companion();

    private CredentialProviderPlayServicesImpl() {
    }

    /**
     * The success listener of the pre-U credman create flow (it would launch the provider's UI).
     * No such UI stands behind this build, so the handler's callback gets an error instead.
     */
    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(CredentialRequestHandler handler, Object result) {
        if (Companion.cancellationReviewer(handler.cancellationSignal)) {
            return;
        }
        handler.executor.execute(new ResultDeliveryTask(handler,
                new d0.b("The credential provider UI is not available in this build", 4), 1));
    }

    public static final class Companion {
        private Companion() {
        }

        /** True when the flow was cancelled; then the caller delivers nothing. */
        public boolean cancellationReviewer(CancellationSignal cancellationSignal) {
            if (cancellationSignal == null) {
                Log.i("PlayServicesImpl", "No cancellationSignal found");
                return false;
            }
            if (cancellationSignal.isCanceled()) {
                Log.i("PlayServicesImpl", "the flow has been canceled");
                return true;
            }
            return false;
        }
    }
}
