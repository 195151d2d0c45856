// Stand-in: googleid's GoogleIdTokenParsingException under an invented name.
package app.googleid;

public final class GoogleIdParsingException extends Exception {
    public GoogleIdParsingException(Throwable cause) {
        super(cause);
    }
}
