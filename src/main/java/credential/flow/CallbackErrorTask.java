/*
 * Runnable that passes a d0.b with a fixed message and code 5 to the handler's callback. The
 * message depends on kind: 0 says the selector UI could not be launched, and any other value says
 * no provider data was returned.
 */
package credential.flow;

import c0.h_2;

import kotlin.jvm.internal.Intrinsics;

public final class CallbackErrorTask implements Runnable {
    public final CredentialRequestHandler handler;
    public final int kind;

    public CallbackErrorTask(CredentialRequestHandler handler, int kind) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                h_2 resultCallback = this.handler.callback;
                // The callback is read when run executes, not at construction, so it must be set
                // by then. A null callback throws UninitializedPropertyAccessException before
                // anything is passed on.
                if (resultCallback == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
                resultCallback.a(new d0.b(
                        "Failed to launch the selector UI. Hint: ensure the `context` parameter is an Activity-based context.",
                        5));
                return;
            default:
                h_2 resultCallback2 = this.handler.callback;
                if (resultCallback2 != null) {
                    resultCallback2.a(new d0.b("No provider data returned.", 5));
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
        }
    }
}
