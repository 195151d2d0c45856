// Stand-in: androidx.credentials CredentialProviderController (the same base as i0.c_2) under another name.
package callback;

public abstract class CallbackRequest extends i0.c_2 {
}
