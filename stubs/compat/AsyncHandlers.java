// Stand-in: androidx's Handler.createAsync helper (DefaultTaskExecutor.Api28Impl) under an invented name.
package compat;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlers {
    private AsyncHandlers() {
    }

    public static Handler create(Looper looper) {
        return Handler.createAsync(looper);
    }
}
