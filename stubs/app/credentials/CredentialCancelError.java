// Stand-in: androidx.credentials.exceptions.GetCredentialException under an invented name.
package app.credentials;

public abstract class CredentialCancelError extends Exception {
    public final String type;
    public final CharSequence errorMessage;

    public CredentialCancelError(String type, CharSequence errorMessage) {
        super(errorMessage != null ? errorMessage.toString() : null);
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type must not be empty");
        }
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
