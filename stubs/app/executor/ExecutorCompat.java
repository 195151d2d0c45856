// Stand-in: androidx ContextCompat.Api28Impl.getMainExecutor under an invented name.
package app.executor;

import android.content.Context;

import java.util.concurrent.Executor;

public final class ExecutorCompat {
    private ExecutorCompat() {
    }

    public static Executor mainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
