// Stand-in: the common type of androidx.credentials GetCredentialResponse and CreateCredentialResponse.
package credentials;

public abstract class CredentialResponse {
}
