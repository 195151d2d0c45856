/*
 * Unchecked exception with an int code; the no-argument form sets 0, and neither form sets a
 * message.
 */
package websocket.errors;

public final class CodedRuntimeException extends RuntimeException {

    public final int code;

    public CodedRuntimeException(int code) {
        this.code = code;
    }

    public CodedRuntimeException() {
        this.code = 0;
    }
}
