/*
 * Shares the socket's lock, queue, credit counter and end and error state with the WebSocket
 * client, which fills the queue and notifies the lock; readers wait on that lock, and any credit
 * frame is sent only after the lock is released.
 */
package app.protection;

import runtime.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * InputStream view of a RelaySocket. Reads take bytes from the data frames the WebSocket client
 * queued, waiting up to the socket timeout (SocketTimeoutException "sdpn_relay_timeout"). Every
 * fully read frame frees one slot of the receive window; once half the window (4 of 8) is free
 * the slots are granted back to the relay in one credit frame. After the relay's end-of-data frame
 * the queued bytes can still be read, then reads return -1. Closing this stream closes the socket.
 */
public final class RelayInputStream extends InputStream {
    public final RelaySocket relay;

    public RelayInputStream(RelaySocket relaySocket) {
        this.relay = relaySocket;
    }

    @Override
    public final int read() throws IOException {
        byte[] one = new byte[1];
        int read = read(one, 0, 1);
        // Masking to 0..255 makes a byte of 0xFF read as 255 rather than -1, which would look like
        // end of stream.
        return read < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public final int read(byte[] data, int offset, int length) throws IOException {
        Checks.requireParameter(data, "data");
        // Written as offset > data.length - length so that a large offset plus length cannot
        // overflow int and slip past the check.
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return 0;
        }
        RelaySocket relaySocket = this.relay;
        int read;
        int grant = 0;
        synchronized (relaySocket.lock) {
            // One deadline for the whole call, in milliseconds turned to nanoseconds: wake-ups
            // that bring no data do not restart the timeout.
            long deadline = System.nanoTime() + relaySocket.timeout * 1000000L;
            while (relaySocket.queue.isEmpty()) {
                // A recorded error wins over the relay's clean end of data.
                if (relaySocket.pendingError == null && relaySocket.endOfData) {
                    return -1;
                }
                relaySocket.checkError();
                relaySocket.waitUntil(deadline);
            }
            byte[] head = relaySocket.queue.pollFirst();
            read = Math.min(length, head.length);
            System.arraycopy(head, 0, data, offset, read);
            if (read < head.length) {
                // The unread rest goes back to the front; the frame's window slot stays taken.
                relaySocket.queue.addFirst(Arrays.copyOfRange(head, read, head.length));
            } else {
                relaySocket.credits++;
                // With windowSize 8, the fourth fully read frame triggers a grant of 4 and resets
                // the counter; a partly read frame never counts.
                if (relaySocket.credits >= relaySocket.windowSize / 2) {
                    grant = relaySocket.credits;
                    relaySocket.credits = 0;
                }
            }
            // The consumed frame buffer is zeroed so relayed bytes do not stay in memory.
            Arrays.fill(head, (byte) 0);
        }
        if (grant > 0) {
            // Sent outside the lock so a blocking send cannot hold up the WebSocket client's
            // message handler, which takes the same lock.
            RelaySocket.sendFrame(relaySocket, WebSocketConnection.FRAME_CREDIT, ByteBuffer.allocate(4).putInt(grant).array());
        }
        return read;
    }

    @Override
    public final int available() {
        synchronized (this.relay.lock) {
            byte[] head = this.relay.queue.peekFirst();
            return head == null ? 0 : head.length;
        }
    }

    @Override
    public final void close() {
        this.relay.close();
    }
}
