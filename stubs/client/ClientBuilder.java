// Stand-in: com.google.android.gms.common.api.Api.AbstractClientBuilder, R8-merged (kind picks the API).
package client;

public final class ClientBuilder {
    public final int kind;

    public ClientBuilder(int kind) {
        this.kind = kind;
    }
}
