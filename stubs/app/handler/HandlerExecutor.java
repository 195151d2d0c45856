// Stand-in: androidx.core.os.HandlerExecutor under an invented name (kind is R8's merge index; 1 = this executor).
package app.handler;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    private final Handler handler;

    /**
     * kind is ignored; androidx HandlerExecutor takes the handler alone.
     */
    public HandlerExecutor(Handler handler, int kind) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        if (!handler.post(command)) {
            throw new RejectedExecutionException(handler + " is shutting down");
        }
    }
}
