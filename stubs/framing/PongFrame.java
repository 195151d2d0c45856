// Stand-in: Java-WebSocket's framing.PongFrame (R8's constructor takes the opcode and an unused merge index).
package framing;

import org.java_websocket.exceptions.InvalidDataException;

public class PongFrame extends Frame {
    public PongFrame(protocol.Opcode opcode, int unused) {
        super(org.java_websocket.enums.Opcode.valueOf(opcode.name()));
    }

    @Override
    public void isValid() throws InvalidDataException {
        checkControlFrame();
    }
}
