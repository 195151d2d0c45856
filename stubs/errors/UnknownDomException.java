// Stand-in: androidx.credentials GetCredential*Exception (kind 4 = GetCredentialUnknownException) under an invented name.
package errors;

public final class UnknownDomException extends d0.d_2 {
    public UnknownDomException(String errorMessage, int kind) {
        super(errorMessage, kind);
    }
}
