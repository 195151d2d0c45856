/*
 * Holds per-request state for a CallbackRequest: the Context, a dispatcher tied to a main-thread
 * Handler, and three mutable slots for a cancellation signal, a result callback and an executor,
 * which stay null until assigned.
 */
package credential.request;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import callback.CallbackRequest;

import dispatch.UiCallbackDispatcher;

import credentials.ResultCallback;

import runtime.Checks;

import java.util.concurrent.Executor;

public final class CancellableCredentialRequest extends CallbackRequest {

    public final Context context;

    public final UiCallbackDispatcher uiCallbackDispatcher;

    public CancellationSignal cancellationSignal;

    public ResultCallback resultReceiver;

    public Executor executor;

    public CancellableCredentialRequest(Context context) {
        Checks.checkNotNullParameter(context, "context");
        this.context = context;
        // Looper.getMainLooper gives the dispatcher a Handler on the main thread, whatever thread
        // builds the request.
        this.uiCallbackDispatcher = new UiCallbackDispatcher(this, new Handler(Looper.getMainLooper()), 4);
    }
}
