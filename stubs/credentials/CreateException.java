// Stand-in: androidx.credentials.exceptions.CreateCredentialCustomException under an invented name.
package credentials;

public final class CreateException extends d0.b {
    public CreateException(String type, String errorMessage) {
        super(type, errorMessage);
    }
}
