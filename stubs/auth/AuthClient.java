// Stand-in: com.google.android.gms.common.api.Api.Client under an invented name (log = disconnect(reason)).
package auth;

public interface AuthClient {
    void log(String reason);
}
