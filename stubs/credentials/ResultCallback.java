// Stand-in: androidx.credentials.CredentialManagerCallback under an invented name (R8 renamed its onError to a; c0.h_2 is the same type).
package credentials;

public interface ResultCallback {
    void onResult(Object result);

    /** The callback's onError. */
    void a(Object error);

    /** The same call under its library name, as some controllers make it. */
    default void onError(Object error) {
        a(error);
    }
}
