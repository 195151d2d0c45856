// Stand-in: com.google.android.gms.common.api.Api.ClientKey under an invented name.
package api;

public final class ClientFactory {
    public ClientFactory() {
    }
}
