/*
 * Protocol failure that always carries close code 1002 plus a message.
 */
package websocket.errors;

public final class ProtocolErrorException extends WebSocketException {
    public ProtocolErrorException(String message) {
        super(1002, message);
    }
}
