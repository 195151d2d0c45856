// Stand-in: a Play services sign-in coordinator (zact) under an invented name; events receives its connection results.
package client;

import event.StatusEvent;

public abstract class ConnectionHost {
    public Events events;

    public interface Events {
        void post(StatusEvent result);
    }
}
