// Stand-in: androidx.core.content.ContextCompat.
package androidx.core.content;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import app.handler.HandlerExecutor;

import java.util.concurrent.Executor;

public final class ContextCompat {
    private ContextCompat() {
    }

    /** The executor that runs tasks on the context's main thread. */
    public static Executor getMainExecutor(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return context.getMainExecutor();
        }
        return new HandlerExecutor(new Handler(context.getMainLooper()), 1);
    }
}
