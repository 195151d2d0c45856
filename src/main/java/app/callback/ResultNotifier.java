/*
 * Action that reads a Holder's value when it is invoked and passes it to a ProbeFunction's accept,
 * then returns Unit.INSTANCE. Because the read happens at invoke time and not at construction, any
 * value stored in the holder after this task is created is the value delivered.
 */
package app.callback;

import kotlin.Unit;

import functions.Action;
import functions.ProbeFunction;

import runtime.Holder;

public final class ResultNotifier implements Action {
    public final int type;
    public final ProbeFunction callback;
    public final Holder value;

    public ResultNotifier(ProbeFunction callback, Holder value, int type) {
        this.type = type;
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                {
                    callback.accept(value.value);
                    break;
                }
            default:
                {
                    callback.accept(value.value);
                    break;
                }
        }
        return Unit.INSTANCE;
    }
}
