/*
 * Checked exception that carries only a close code; it extends Exception rather than
 * WebSocketException, so a catch for one misses the other.
 */
package websocket.errors;

public final class WebSocketCloseException extends Exception {

    public final int code;

    public WebSocketCloseException(int code) {
        this.code = code;
    }
}
