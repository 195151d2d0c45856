// Stand-in: androidx.credentials.CreatePublicKeyCredentialResponse under R8's name (a = registrationResponseJson).
package c0;

import android.os.Bundle;

public final class f_2 extends c_2 {
    public final String a;

    public f_2(Bundle data, String registrationResponseJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data);
        if (!e.Json.isObject(registrationResponseJson)) {
            throw new IllegalArgumentException("registrationResponseJson must not be empty, and must be a valid JSON");
        }
        this.a = registrationResponseJson;
    }
}
