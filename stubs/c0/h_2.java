// Stand-in: androidx.credentials.CredentialManagerCallback under R8's name (onError is renamed a); the same type as credentials.ResultCallback.
package c0;

public interface h_2 extends credentials.ResultCallback {
}
