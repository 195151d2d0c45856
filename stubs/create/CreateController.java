// Stand-in: an androidx.credentials play-services controller (its executor and callback) under an invented name.
package create;

import java.util.concurrent.Executor;

public abstract class CreateController extends i0.c_2 {
    public Executor executor;
    public c0.h_2 callback;
}
