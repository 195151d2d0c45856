// Stand-in: an androidx.credentials play-services get controller under an invented name.
package credentialflow;

public abstract class CredentialFlowController extends i0.c_2 {
    public abstract c0.h_2 getResultCallback();
}
