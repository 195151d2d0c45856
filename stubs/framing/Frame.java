// Stand-in: Java-WebSocket's framing.FramedataImpl1, with the payload and FIN flag as the public fields the callers use.
package framing;

import java.nio.ByteBuffer;

import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidFrameException;
import org.java_websocket.framing.FramedataImpl1;

public abstract class Frame extends FramedataImpl1 {
    public ByteBuffer payload = ByteBuffer.allocate(0);
    public boolean fin = true;

    protected Frame(Opcode opcode) {
        super(opcode);
    }

    @Override
    public ByteBuffer getPayloadData() {
        return payload;
    }

    @Override
    public void setPayload(ByteBuffer payload) {
        this.payload = payload;
    }

    @Override
    public boolean isFin() {
        return fin;
    }

    @Override
    public void setFin(boolean fin) {
        this.fin = fin;
    }

    /** ControlFrame.isValid: a control frame is never fragmented and sets no RSV bit. */
    protected final void checkControlFrame() throws InvalidFrameException {
        if (!fin) {
            throw new InvalidFrameException("Control frame can't have fin==false set");
        }
        if (isRSV1()) {
            throw new InvalidFrameException("Control frame can't have rsv1==true set");
        }
        if (isRSV2()) {
            throw new InvalidFrameException("Control frame can't have rsv2==true set");
        }
        if (isRSV3()) {
            throw new InvalidFrameException("Control frame can't have rsv3==true set");
        }
    }
}
