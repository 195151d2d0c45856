/*
 * Runnable that hands a CredentialCancelError to a ResultCallback through its a method. Type 0
 * passes the stored result unchanged; any other type first replaces a null result with an
 * UnknownDomException carrying code 4, so the callback never receives null on that path.
 */
package app.callback;

import credentials.ResultCallback;

import app.credentials.CredentialCancelError;
import errors.UnknownDomException;

public final class CallbackRunnable implements Runnable {
    public final int type;
    public final ResultCallback handler;
    public final CredentialCancelError result;

    public CallbackRunnable(ResultCallback handler, CredentialCancelError result, int type) {
        this.type = type;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public final void run() {
        // SessionTask.accept creates type 0 only after checking the error is non-null, while
        // SwitchTask creates type 1 with an error it does not check.
        switch (type) {
            case 0:
                handler.a(result);
                return;
            default:
                {
                    CredentialCancelError error = result;
                    if (error == null) {
                        error = new UnknownDomException("No provider data returned", 4);
                    }
                    handler.a(error);
                    return;
                }
        }
    }
}
