// Stand-in: an R8-merged androidx.credentials controller lambda that hands a result or an error to the controller's callback.
package signin;

public final class SignInDispatch implements Runnable {
    public final SignInController controller;
    public final Object value;
    public final int kind;

    public SignInDispatch(SignInController controller, Object value, int kind) {
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (value instanceof Throwable) {
            controller.getCallback().a(value);
        } else {
            controller.getCallback().onResult(value);
        }
    }
}
