// Stand-in: an R8-merged androidx.credentials controller lambda that hands a result or an error to the controller's callback.
package password;

public final class PasswordDispatch implements Runnable {
    public final PasswordController controller;
    public final Object value;
    public final int kind;

    public PasswordDispatch(PasswordController controller, Object value, int kind) {
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        // kind is ignored here, while an R8-merged lambda runs the body that its number selects.
        if (value instanceof Throwable) {
            controller.getCallback().a(value);
        } else {
            controller.getCallback().onResult(value);
        }
    }
}
