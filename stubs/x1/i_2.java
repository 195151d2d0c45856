// Stand-in: androidx.credentials.CredentialManager under R8's name (d = context, l = getCredentialAsync).
package x1;

import android.content.Context;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public final class i_2 {
    public final Context d;

    public i_2(Context context) {
        this.d = context;
    }

    /** Hands the request to the best available provider (the Play services one). */
    public final void l(Context context, c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        // Skips androidx's error callback for when no provider is found.
        z1.g_2.a(new z1.g_2(d, 1)).onGetCredential(context, request, cancellationSignal, executor, callback);
    }
}
