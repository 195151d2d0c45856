// Stand-in: androidx.credentials.playservices.CredentialProviderPlayServicesImpl (the provider: get and create hand on to its controllers; its companion and one R8 lambda).
package androidx.credentials.playservices;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import credential.flow.CredentialRequestHandler;
import credential.flow.ResultDeliveryTask;

import java.util.concurrent.Executor;

public final class CredentialProviderPlayServicesImpl implements c0.j_2 {
    public static final Companion Companion = new Companion();

    public final Context context;

    public CredentialProviderPlayServicesImpl(Context context) {
        this.context = context;
    }

    /** A "Sign in with Google" request goes to the sign-in intent controller, any other to the begin-sign-in one. */
    @Override
    public void onGetCredential(Context context, c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        if (Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        if (h0.e.b(request)) {
            new l0.c_2(context).g(request, cancellationSignal, executor, callback);
        } else {
            new j0.d_2(context).f(request, cancellationSignal, executor, callback);
        }
    }

    /** A passkey goes to the FIDO2 create controller. */
    @Override
    public void onCreateCredential(Context context, c0.e request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        if (Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        // Every create request goes to the FIDO2 controller here, whereas the library sends a
        // password request to its password controller and rejects any request that is neither a
        // password nor a public-key credential.
        new k0.f_2(context).e(request, callback, executor, cancellationSignal);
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
