// Stand-in: Java-WebSocket's drafts.Draft_6455 under the name the callers use.
package relay;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.Framedata;
import org.java_websocket.protocols.IProtocol;

import framing.PingFrame;

public class ProtocolDraft extends Draft_6455 {
    public ProtocolDraft() {
    }

    private ProtocolDraft(List<IExtension> extensions, List<IProtocol> protocols, int maxFrameSize) {
        super(extensions, protocols, maxFrameSize);
    }

    /** WebSocketImpl keeps a copy of its draft, so the copy must stay a ProtocolDraft. */
    @Override
    public Draft copyInstance() {
        Draft_6455 copy = (Draft_6455) super.copyInstance();
        return new ProtocolDraft(copy.getKnownExtensions(), copy.getKnownProtocols(), copy.getMaxFrameSize());
    }

    /** Incoming pings come out as framing.PingFrame, the type the ping handler casts to before echoing the payload. */
    @Override
    public List<Framedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
        List<Framedata> frames = new ArrayList<>(super.translateFrame(buffer));
        for (int i = 0; i < frames.size(); i++) {
            Framedata frame = frames.get(i);
            if (frame.getOpcode() == Opcode.PING && !(frame instanceof PingFrame)) {
                PingFrame ping = new PingFrame();
                ping.payload = frame.getPayloadData();
                ping.fin = frame.isFin();
                frames.set(i, ping);
            }
        }
        return frames;
    }
}
