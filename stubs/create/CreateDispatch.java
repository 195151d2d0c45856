// Stand-in: an R8-merged androidx.credentials controller lambda that hands a result or an error to the controller's callback.
package create;

public final class CreateDispatch implements Runnable {
    public final CreateController controller;
    public final Object value;
    public final int kind;

    public CreateDispatch(CreateController controller, Object value, int kind) {
        this.controller = controller;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (value instanceof Throwable) {
            controller.callback.a(value);
        } else {
            controller.callback.onResult(value);
        }
    }
}
