// Stand-in: an R8-merged androidx.credentials controller lambda that answers a callback on its executor.
package tasks;

import credentials.ResultCallback;

import errors.UnknownDomException;

public final class CallbackTask implements Runnable {
    public final ResultCallback callback;
    public final int kind;

    public CallbackTask(ResultCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    /** No provider stands behind this build, so every kind answers with an error. */
    @Override
    public void run() {
        // R8's merged lambda picks which body runs by kind; here kind is never read.
        callback.onError(new UnknownDomException("The credential provider is not available in this build", 4));
    }
}
