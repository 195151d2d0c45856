// Stand-in: androidx.credentials CredentialProviderGetSignInIntentController under R8's name.
package l0;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import java.util.concurrent.Executor;

public final class c_2 extends i0.c_2 {
    public final Context context;

    public c_2(Context context) {
        this.context = context;
    }

    /** invokePlayServices: no sign-in service stands behind this build, so the callback gets a provider-configuration error. */
    public final void g(c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        if (CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        executor.execute(() -> callback.a(new d0.d_2("Sign in with Google through Google Play services is not available in this build", 3)));
    }
}
