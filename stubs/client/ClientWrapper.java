// Stand-in: a Play services GoogleApiManager client connection (zabq) under an invented name.
package client;

import auth.AuthClient;

public abstract class ClientWrapper {
    public AuthClient client;

    public abstract void reconnect();
}
