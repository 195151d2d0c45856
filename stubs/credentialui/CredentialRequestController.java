// Stand-in: an androidx.credentials play-services get controller under an invented name.
package credentialui;

public abstract class CredentialRequestController extends i0.c_2 {
    public abstract c0.h_2 getCallback();
}
