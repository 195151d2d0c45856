/*
 * Runnable that passes a result to the handler's callback. The callback is read only when run
 * executes, and UninitializedPropertyAccessException is thrown if it is still null then.
 */
package credential.flow;

import c0.h_2;

import kotlin.jvm.internal.Intrinsics;

public final class ResultDeliveryTask implements Runnable {
    public final int kind;
    public final CredentialRequestHandler handler;
    public final d0.c_2 error;

    public ResultDeliveryTask(CredentialRequestHandler handler, d0.c_2 error, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                h_2 resultCallback = this.handler.callback;
                if (resultCallback != null) {
                    d0.c_2 result = this.error;
                    // Kind 0 substitutes a d0.b with code 5 and the text No provider data returned
                    // when no result was stored, so the callback never receives null on this
                    // branch.
                    if (result == null) {
                        result = new d0.b("No provider data returned", 5);
                    }
                    resultCallback.a(result);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("callback");
                throw null;
            default:
                h_2 resultCallback2 = this.handler.callback;
                if (resultCallback2 != null) {
                    // Other kinds pass the stored value unchanged, even when it is null.
                    resultCallback2.a(this.error);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("callback");
                    throw null;
                }
        }
    }
}
