// Stand-in: an androidx.credentials play-services success-listener lambda under an invented name.
package signin;

public interface SignInResultCallback {
    void onResult(Object result);
}
