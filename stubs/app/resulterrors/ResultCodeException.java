// Stand-in: androidx.credentials GetCredentialCancellationException (kind 0) / GetCredentialUnknownException (kind 4), as d0.d_2.
package app.resulterrors;

public final class ResultCodeException extends d0.d_2 {
    public ResultCodeException(String message, int kind) {
        super(message, kind);
    }
}
