/*
 * Holds the state for a credential request: the caller's Context, a callback that
 * CallbackErrorTask and ResultDeliveryTask read when they run, and a receiver bound to a Handler
 * on the main looper.
 */
package credential.flow;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import c0.h_2;

import java.util.concurrent.Executor;

public final class CredentialRequestHandler extends i0.c_2 {
    public final Context context;
    public h_2 callback;
    public CancellationSignal cancellationSignal;
    public Executor executor;
    public final j0.c_2 receiver;

    public CredentialRequestHandler(Context context) {
        super();
        this.context = context;
        Handler handler = new Handler(Looper.getMainLooper());
        this.receiver = new j0.c_2(this, handler, 3);
    }
}
