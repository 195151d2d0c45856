// Stand-in: androidx.credentials DigitalCredential (kind 0), PasswordCredential (kind 1) and RestoreCredential, merged by R8.
package c0;

import android.os.Bundle;

public final class o_2 extends g_2 {
    /** The digital credential's JSON or the password; null for a restore credential. */
    public final String value;

    /**
     * A password credential here keeps only the password, where the library's PasswordCredential
     * also carries the user id.
     */
    public o_2(String value, Bundle data, int kind) {
        super(kind == 0 ? "androidx.credentials.TYPE_DIGITAL_CREDENTIAL" : "android.credentials.TYPE_PASSWORD_CREDENTIAL", data);
        if (kind == 0 && !e.Json.isObject(value)) {
            throw new IllegalArgumentException("credentialJson must not be empty, and must be a valid JSON");
        }
        if (kind != 0 && (value == null || value.isEmpty())) {
            throw new IllegalArgumentException("password should not be empty");
        }
        this.value = value;
    }

    public o_2(Bundle data, String type) {
        super(type, data);
        this.value = null;
    }
}
