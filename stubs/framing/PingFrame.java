// Stand-in: Java-WebSocket's framing.PingFrame.
package framing;

import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;

public class PingFrame extends Frame {
    public PingFrame() {
        super(Opcode.PING);
    }

    @Override
    public void isValid() throws InvalidDataException {
        checkControlFrame();
    }
}
