// Stand-in: Java-WebSocket's framing.PongFrame (R8's constructor takes the opcode and an unused merge index).
package framing;

import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;

public class PongFrame extends Frame {
    public PongFrame(Opcode opcode, int unused) {
        // Any opcode is accepted and the int is ignored, unlike Java-WebSocket's PongFrame, whose
        // opcode is always PONG.
        super(opcode);
    }

    @Override
    public void isValid() throws InvalidDataException {
        checkControlFrame();
    }
}
