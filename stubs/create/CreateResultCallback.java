// Stand-in: an androidx.credentials play-services success-listener lambda under an invented name.
package create;

public interface CreateResultCallback {
    void onResult(Object result);
}
