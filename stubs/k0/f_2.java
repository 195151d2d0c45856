// Stand-in: androidx.credentials CredentialProviderCreatePublicKeyCredentialController (play-services FIDO2) under R8's name.
package k0;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import java.util.concurrent.Executor;

public final class f_2 extends i0.c_2 {
    public final Context context;

    public f_2(Context context) {
        this.context = context;
    }

    /** invokePlayServices: no FIDO2 service stands behind this build, so the callback gets a provider-configuration error. */
    public final void e(c0.e request, c0.h_2 callback, Executor executor, CancellationSignal cancellationSignal) {
        if (CredentialProviderPlayServicesImpl.Companion.cancellationReviewer(cancellationSignal)) {
            return;
        }
        executor.execute(() -> callback.a(new d0.b("Passkey creation through Google Play services is not available in this build", 4)));
    }
}
