// Stand-in: Java-WebSocket's framing.BinaryFrame.
package framing;

import org.java_websocket.enums.Opcode;

public class BinaryFrame extends Frame {
    public BinaryFrame() {
        super(Opcode.BINARY);
    }

    @Override
    public void isValid() {
        // A data frame has nothing of its own to check.
    }
}
