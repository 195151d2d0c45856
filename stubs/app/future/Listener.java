// Stand-in: androidx.concurrent.futures.AbstractResolvableFuture.Listener (used as a type only).
package app.future;

public final class Listener {
}
