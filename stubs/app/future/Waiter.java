// Stand-in: androidx.concurrent.futures.AbstractResolvableFuture.Waiter (used as a type only).
package app.future;

public final class Waiter {
}
