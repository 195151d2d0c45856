/*
 * Creates asynchronous Handlers for a Looper and keeps a volatile main Handler field next to a
 * lock object. Callers get a Handler whose messages are marked asynchronous whenever the platform
 * allows it.
 */
package app.threading;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import compat.AsyncHandlers;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executors;

public final class HandlerFactory {
    public volatile Handler mainHandler;
    public final Object lock = new Object();

    public static Handler createHandler(Looper looper) {
        // From API 28 onward, AsyncHandlers supplies the async handler without reflection.
        if (Build.VERSION.SDK_INT >= 28) {
            return AsyncHandlers.create(looper);
        }
        // Before API 28 the async Handler constructor is hidden, so reach it by reflection
        try {
            Class[] paramTypes = {Looper.class, Handler.Callback.class, boolean.class};
            // The boolean argument true marks the handler's messages as asynchronous, so
            // synchronization barriers do not hold them back.
            return (Handler) Handler.class.getDeclaredConstructor(paramTypes).newInstance(looper, null, Boolean.TRUE);
        } catch (IllegalAccessException | InstantiationException | NoSuchMethodException e) {
            return new Handler(looper);
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }
    }

    public HandlerFactory() {
        Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }
}
