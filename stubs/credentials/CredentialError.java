// Stand-in: androidx.credentials.exceptions.CreateCredentialException under an invented name.
package credentials;

public abstract class CredentialError extends Exception {
    public final String type;
    public final CharSequence errorMessage;

    public CredentialError(String type, CharSequence errorMessage) {
        super(errorMessage != null ? errorMessage.toString() : null);
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("type must not be empty");
        }
        this.type = type;
        this.errorMessage = errorMessage;
    }
}
