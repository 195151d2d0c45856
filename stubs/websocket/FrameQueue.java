// Stand-in: Java-WebSocket's WebSocketImpl (client role) with the members the callers use.
package websocket;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.WebSocketListener;
import org.java_websocket.framing.Framedata;

import framing.Frame;
import relay.ProtocolDraft;

public class FrameQueue extends WebSocketImpl {
    public final ProtocolDraft draft;
    /** Role as R8 unboxed it: ordinal + 1, so 1 = CLIENT. This constructor always makes a client. */
    public final int role;
    /** The encoded frames waiting for the writer thread (outQueue). */
    public final BlockingQueue<ByteBuffer> queue;

    public FrameQueue(WebSocketListener listener, ProtocolDraft draft) {
        super(listener, draft);
        this.draft = (ProtocolDraft) getDraft();
        this.role = 1;
        this.queue = outQueue;
    }

    /** sendFrame(Framedata). */
    public void enqueue(Frame frame) {
        sendFrame(frame);
    }

    /** sendFrame(Collection). */
    public void enqueueAll(List<? extends Framedata> frames) {
        sendFrame(Collections.<Framedata>unmodifiableList(frames));
    }

    /** eot(): the connection's end of transmission, as the writer thread reports it after an I/O error. */
    @Override
    public void close() {
        // Unlike WebSocketImpl's close(), which starts a normal close handshake, this ends the
        // connection at once through eot().
        eot();
    }
}
