// Stand-in: androidx.credentials.internal.FrameworkClassParsingException under an invented name.
package app.credentials;

public final class UnsupportedCredentialException extends g0.a_2 {
    public UnsupportedCredentialException() {
        super();
    }
}
