// Stand-in: the androidx.credentials play-services controllers' ResultReceiver under an invented name.
package dispatch;

import android.os.Handler;

public final class UiCallbackDispatcher extends j0.c_2 {
    public UiCallbackDispatcher(Object controller, Handler handler, int kind) {
        super(controller, handler, kind);
    }
}
