// Stand-in: an androidx.credentials play-services controller (its executor and callback) under an invented name.
package provider;

import java.util.concurrent.Executor;

public abstract class ProviderSession extends i0.c_2 {
    public abstract Executor executor();

    public abstract c0.h_2 getCallback();
}
