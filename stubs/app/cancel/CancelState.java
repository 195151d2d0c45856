// Stand-in: Kotlin's Function0<Boolean> (a cancellation check) under an invented name and method.
package app.cancel;

public interface CancelState {
    Object get();
}
