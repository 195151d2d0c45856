// Stand-in: an androidx.credentials play-services success-listener lambda under an invented name.
package credential;

public interface CredentialResultCallback {
    void onResult(Object result);
}
