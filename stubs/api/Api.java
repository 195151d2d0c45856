// Stand-in: com.google.android.gms.common.api.Api (an API descriptor).
package api;

import client.ClientBuilder;

public final class Api {
    public final String name;
    public final ClientBuilder clientBuilder;
    public final ClientFactory clientKey;

    public Api(String name, ClientBuilder clientBuilder, ClientFactory clientKey) {
        // No null checks here; the Play services Api rejects a null builder or key.
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
