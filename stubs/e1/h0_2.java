// Stand-in: an R8 grab-bag class: Kotlin's listOf(element), androidx ContextCompat.getMainExecutor and two androidx.credentials helpers.
package e1;

import android.content.Context;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.Executor;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class h0_2 {
    private h0_2() {
    }

    /** kotlin.collections.listOf(element): an immutable one-element list. */
    public static List w(Object element) {
        return CollectionsKt.listOf(element);
    }

    /** ContextCompat.getMainExecutor: runs tasks on the context's main thread. */
    public static Executor t(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            return context.getMainExecutor();
        }
        Handler handler = new Handler(context.getMainLooper());
        return command -> {
            if (!handler.post(command)) {
                throw new java.util.concurrent.RejectedExecutionException(handler + " is shutting down");
            }
        };
    }

    /** Credential controller helper: runs the callback unless the request was cancelled. */
    public static void c(CancellationSignal signal, Function0 callback) {
        if (signal == null || !signal.isCanceled()) {
            callback.invoke();
        }
    }

    /**
     * Credential DOM-exception helper: makes an exception of the same kind as {@code kind} (only the
     * get-credential kind, f0.b, is passed here) for the given DOM error and message.
     */
    @SuppressWarnings("unchecked")
    public static <T> T a(e0.a_2 domError, String message, T kind) throws g0.a_2 {
        // Unlike the androidx.credentials helper, which also rebuilds a create-kind sample as a
        // CreatePublicKeyCredentialDomException, any sample other than f0.b, f0.a_2 included,
        // throws g0.a_2 here.
        if (kind instanceof f0.b) {
            return (T) new f0.b(domError, message);
        }
        throw new g0.a_2();
    }
}
