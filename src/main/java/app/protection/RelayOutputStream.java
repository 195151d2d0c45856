/*
 * Writes bytes into a RelaySocket as data frames, sending only while the socket has send credits;
 * closing the stream closes the whole socket.
 */
package app.protection;

import runtime.Checks;
import app.halo.common.HaloSupportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public final class RelayOutputStream extends OutputStream {
    public final RelaySocket relay;

    public RelayOutputStream(RelaySocket relaySocket) {
        this.relay = relaySocket;
    }

    @Override // java.io.Closeable, java.io.OutputStream
    public final void close() {
        this.relay.close();
    }

    @Override // java.io.OutputStream
    public final void write(int value) throws IOException {
        write(new byte[]{(byte) value}, 0, 1);
    }

    @Override // java.io.OutputStream
    public final void write(byte[] data, int offset, int length) throws IOException {
        Checks.requireParameter(data, "data");
        RelaySocket relaySocket = this.relay;
        // writeLock is held for the whole call so chunks of concurrent writes never interleave.
        synchronized (relaySocket.writeLock) {
            // Comparing against data.length - length keeps offset + length from overflowing int.
            if (offset < 0 || length < 0 || offset > data.length - length) {
                throw new IndexOutOfBoundsException();
            }
            // One deadline, the socket timeout converted from ms to ns, covers every credit wait
            // in the call, so a long write can time out after earlier chunks were sent.
            long deadline = System.nanoTime();
            int i = offset;
            synchronized (relaySocket.lock) {
                deadline += relaySocket.timeout * 1000000L;
            }
            while (i < offset + length) {
                synchronized (relaySocket.lock) {
                    relaySocket.checkError();
                    if (!relaySocket.connected) {
                        throw new IllegalStateException("sdpn_relay_not_ready");
                    }
                    // Wait until the relay grants a send credit.
                    while (relaySocket.availableCredits == 0) {
                        relaySocket.checkError();
                        relaySocket.waitUntil(deadline);
                    }
                    if (relaySocket.endOfData) {
                        throw new IOException("sdpn_relay_closed");
                    }
                    // Each chunk of at most 32768 bytes costs one credit; 70000 bytes go out as
                    // 32768, 32768 and 4464, using three.
                    relaySocket.availableCredits--;
                }
                int end = Math.min(32768, offset + length - i) + i;
                HaloSupportUtils.checkToIndex(end, data.length);
                byte[] chunk = Arrays.copyOfRange(data, i, end);
                Checks.requireValue(chunk, "copyOfRange(...)");
                // Sent after lock is released, so the engine send does not hold up other users of
                // lock.
                RelaySocket.sendFrame(relaySocket, WebSocketConnection.FRAME_DATA, chunk);
                i = end;
            }
        }
    }
}
