// Stand-in: androidx.credentials.PublicKeyCredential under R8's name (c = authenticationResponseJson).
package c0;

import android.os.Bundle;

public final class t_2 extends g_2 {
    public final String c;

    public t_2(Bundle data, String authenticationResponseJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data);
        if (!e.Json.isObject(authenticationResponseJson)) {
            throw new IllegalArgumentException("authenticationResponseJson must not be empty, and must be a valid JSON");
        }
        this.c = authenticationResponseJson;
    }
}
