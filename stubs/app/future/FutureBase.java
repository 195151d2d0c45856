// Stand-in: androidx.concurrent.futures.AbstractResolvableFuture (used as a type only).
package app.future;

public abstract class FutureBase {
}
