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

    /** No provider stands behind this build, so the callback gets the library's "no provider" error. */
    public final void l(Context context, c0.p request, CancellationSignal cancellationSignal, Executor executor, c0.h_2 callback) {
        callback.a(new d0.d_2("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added", 3));
    }
}
