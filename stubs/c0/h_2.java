// Stand-in: androidx.credentials.CredentialManagerCallback under R8's names (onError is renamed a).
package c0;

public interface h_2 {
    void onResult(Object result);

    /** The callback's onError. */
    void a(Object error);

    /** The same call under its library name, as some controllers make it. */
    default void onError(Object error) {
        a(error);
    }
}
