// Stand-in: com.google.android.gms.common.api.Api (an API descriptor), under a misleading invented name.
package api;

import client.ClientBuilder;

public final class Ed25519KeyPair {
    public final String name;
    public final ClientBuilder clientBuilder;
    public final ClientFactory clientKey;

    public Ed25519KeyPair(String name, ClientBuilder clientBuilder, ClientFactory clientKey) {
        this.name = name;
        this.clientBuilder = clientBuilder;
        this.clientKey = clientKey;
    }
}
