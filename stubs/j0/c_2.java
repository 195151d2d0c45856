// Stand-in: the androidx.credentials play-services controllers' ResultReceiver, merged by R8 (kind picks the controller).
package j0;

import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Results sent here are dropped; the library's receivers pass them on to their controller.
 */
public class c_2 extends ResultReceiver {
    public final Object controller;
    public final int kind;

    public c_2(Object controller, Handler handler, int kind) {
        super(handler);
        this.controller = controller;
        this.kind = kind;
    }
}
