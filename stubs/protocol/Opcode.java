// Stand-in: Java-WebSocket's org.java_websocket.enums.Opcode under the name the callers use (same constant names).
package protocol;

public enum Opcode {
    CONTINUOUS, TEXT, BINARY, PING, PONG, CLOSING
}
