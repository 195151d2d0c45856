// Stand-in: androidx.credentials.CreatePublicKeyCredentialRequest under R8's name.
package c0;

import org.json.JSONObject;

/**
 * Keeps only the type and the request JSON; the library's request also carries credential data
 * bundles and display info.
 */
public final class e {
    public final String type = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
    public final String requestJson;

    public e(String requestJson) {
        if (!Json.isObject(requestJson)) {
            throw new IllegalArgumentException("requestJson must not be empty, and must be a valid JSON");
        }
        this.requestJson = requestJson;
    }

    /** Non-empty text that parses as a JSON object. */
    static final class Json {
        static boolean isObject(String text) {
            if (text == null || text.isEmpty()) {
                return false;
            }
            try {
                new JSONObject(text);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
