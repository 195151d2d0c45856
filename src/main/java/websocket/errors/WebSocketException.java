/*
 * Base checked exception for the websocket errors here; each instance keeps a final int code, and
 * wrapping a CharacterCodingException fixes the code at 1007 and keeps it as the cause.
 */
package websocket.errors;

import java.nio.charset.CharacterCodingException;

public class WebSocketException extends Exception {

    public final int code;

    public WebSocketException(int code) {
        this.code = code;
    }

    public WebSocketException(int code, String message) {
        super(message);
        this.code = code;
    }

    public WebSocketException(CharacterCodingException cause) {
        super(cause);
        this.code = 1007;
    }
}
