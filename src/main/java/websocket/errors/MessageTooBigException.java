/*
 * Signals an oversize message with close code 1009 and the limit in maxSize; the message-only form
 * records Integer.MAX_VALUE as that limit.
 */
package websocket.errors;

public final class MessageTooBigException extends WebSocketException {

    public final int maxSize;

    public MessageTooBigException(int maxSize) {
        super(1009);
        this.maxSize = maxSize;
    }

    public MessageTooBigException(int maxSize, String message) {
        super(1009, message);
        this.maxSize = maxSize;
    }

    public MessageTooBigException(String message) {
        this(Integer.MAX_VALUE, message);
    }
}
