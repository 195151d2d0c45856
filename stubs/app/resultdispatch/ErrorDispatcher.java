// Stand-in: one of R8's merged androidx.credentials lambda classes; kind 1 is { onError(exception) }.
package app.resultdispatch;

import app.checks.ValueHolder;

import functions.Action;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ErrorDispatcher implements Action {
    public final Function1 callback;
    public final ValueHolder exception;
    public final int kind;

    public ErrorDispatcher(Function1 callback, ValueHolder exception, int kind) {
        this.callback = callback;
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 1:
                callback.invoke(exception.value);
                return Unit.INSTANCE;
            // Only kind 1 has a body in this stub; any other kind throws.
            default:
                throw new IllegalStateException("ErrorDispatcher kind " + kind + " is not used by this app");
        }
    }
}
