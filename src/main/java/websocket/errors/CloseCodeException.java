/*
 * Adds a close code to WebSocketException: the message form fixes 1002, while the int form takes
 * any code.
 */
package websocket.errors;

public final class CloseCodeException extends WebSocketException {
    public CloseCodeException(String message) {
        super(1002, message);
    }

    public CloseCodeException(int code) {
        super(code);
    }
}
