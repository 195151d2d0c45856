// Stand-in: an androidx.credentials play-services success-listener lambda under an invented name.
package password;

public interface PasswordResultCallback {
    void onResult(Object result);
}
