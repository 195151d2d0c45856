// Stand-in: androidx.credentials.CredentialManagerCallback under an invented name.
package credentials;

public interface ResultCallback extends c0.h_2 {
}
