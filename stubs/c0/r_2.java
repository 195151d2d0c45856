// Stand-in: androidx.credentials.GetPublicKeyCredentialOption under R8's name.
package c0;

import android.os.Bundle;

import credentials.CredentialRequestOption;

import defaults.ProviderDefaults;

public final class r_2 extends CredentialRequestOption {
    public final String requestJson;

    public r_2(String requestJson) {
        super("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", bundle(requestJson), bundle(requestJson), false,
                ProviderDefaults.ALLOWED_PROVIDERS, 100);
        if (!e.Json.isObject(requestJson)) {
            throw new IllegalArgumentException("requestJson must not be empty, and must be a valid JSON");
        }
        this.requestJson = requestJson;
    }

    private static Bundle bundle(String requestJson) {
        Bundle bundle = new Bundle();
        // Only the request JSON goes into this bundle, where the library's option bundle also
        // holds a client data hash entry.
        bundle.putString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON", requestJson);
        return bundle;
    }
}
