/*
 * Socket subclass carrying a byte stream over a RelayEngine in typed frames, with its own input
 * and output streams sharing this object's state. State such as connected, closed, credits and
 * pendingError is guarded by lock; blocked callers wait on it in short slices up to a deadline,
 * and close and fail wake them. fail keeps the first error and then closes; close runs onClose
 * once.
 */
package app.protection;

import runtime.Checks;
import app.emoji.HaloUtils;
import app.halo.account.AccountActionContinuation;
import app.relay.RelayEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;

public final class RelaySocket extends Socket {
    /**
     * Send credits left, starting at 8; each data frame from the output stream uses one.
     */
    public int availableCredits;
    public boolean connected;
    public final ArrayDeque<byte[]> queue;
    public final RelayEngine engine;
    public final Object writeLock;
    public final RelayCloseListener onClose;
    public final Object lock;
    public final RelayInputStream input = new RelayInputStream(this);
    public final RelayOutputStream output = new RelayOutputStream(this);
    public int timeout = 10000;

    public boolean sendPending;
    public boolean closed;
    public boolean endOfData;
    public int credits;
    public int windowSize;
    /**
     * First recorded failure; checkError throws it ahead of the plain closed error.
     */
    public IOException pendingError;

    public RelaySocket(RelayEngine engine, RelayCloseListener onClose) {
        this.engine = engine;
        this.onClose = onClose;
        this.lock = new Object();
        this.writeLock = new Object();
        this.queue = new ArrayDeque<>();
        this.availableCredits = 8;
        this.windowSize = 8;
    }

    // Frame layout: 1-byte type, 4-byte length, body.
    public static final void sendFrame(RelaySocket socket, int type, byte[] body) throws IOException {
        try {
            RelayEngine engine = socket.engine;
            // The length is big-endian; a 3-byte body becomes 8 bytes: type, 0, 0, 0, 3, then the
            // body.
            byte[] array = ByteBuffer.allocate(body.length + 5).put((byte) type).putInt(body.length).put(body).array();
            Checks.requireValue(array, "array(...)");
            engine.send(array);
        } catch (Exception unused) {
            // Any engine failure fails the whole socket, waking waiters, before the IOException is
            // raised.
            socket.fail("sdpn_relay_write_failed");
            throw new IOException("sdpn_relay_write_failed");
        }
    }

    /**
     * Waits until connected, timeout in ms. Each round checks for an error, then the cancel
     * condition (true throws sdpn_relay_cancelled), then waits one slice; the final checkError
     * keeps a socket that failed once connected from being reported ready.
     */
    public final void awaitCondition(int timeout, AccountActionContinuation condition) throws IOException {
        synchronized (this.lock) {
            long now = System.nanoTime();
            long deadline = now + timeout * 1000000L;
            while (!this.connected) {
                checkError();
                if ((Boolean) condition.invoke()) {
                    throw new IOException("sdpn_relay_cancelled");
                }
                waitUntil(deadline);
            }
            checkError();
        }
    }

    public final void checkError() {
        try {
            IOException pending = this.pendingError;
            if (pending != null) {
                throw pending;
            }
            if (this.closed) {
                throw new IOException("sdpn_relay_closed");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        boolean closed = false;
        synchronized (this.lock) {
            if (!this.closed) {
                this.closed = true;
                // Queued arrays are zeroed before being dropped.
                for (byte[] element : this.queue) {
                    Checks.requireNonNull(element);
                    Arrays.fill(element, 0, element.length, (byte) 0);
                }
                this.queue.clear();
                this.lock.notifyAll();
                closed = true;
            }
        }
        if (closed) {
            // Runs outside lock and only for the call that made the transition.
            this.onClose.onClosed();
        }
    }

    public final void fail(String str) {
        synchronized (this.lock) {
            // Only the first failure is kept, though close still runs on every call.
            if (this.pendingError == null) {
                this.pendingError = new IOException(str);
            }
        }
        close();
    }

    /**
     * Caller must hold lock, as this waits on it. Past the deadline it throws
     * SocketTimeoutException; otherwise it waits the remaining time clamped to 1..100 ms (2.5 ms
     * left waits 2, 0.4 ms waits 1) and returns so the caller rechecks.
     */
    public final void waitUntil(long deadline) throws IOException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
            throw new SocketTimeoutException("sdpn_relay_timeout");
        }
        try {
            this.lock.wait(HaloUtils.coerceInLongRange(remaining / 1000000, 1L, 100L));
        } catch (InterruptedException e) {
            // The interrupt flag is restored before reporting sdpn_relay_cancelled.
            Thread.currentThread().interrupt();
            throw new IOException("sdpn_relay_cancelled");
        }
    }

    @Override
    public final InputStream getInputStream() {
        return this.input;
    }

    @Override
    public final OutputStream getOutputStream() {
        return this.output;
    }

    @Override
    public final int getSoTimeout() {
        int timeout;
        synchronized (this.lock) {
            timeout = this.timeout;
        }
        return timeout;
    }

    @Override
    public final boolean isClosed() {
        boolean closed;
        synchronized (this.lock) {
            closed = this.closed;
        }
        return closed;
    }

    @Override
    public final boolean isConnected() {
        boolean connected;
        synchronized (this.lock) {
            connected = this.connected;
            // Closed overrides the connected flag.
            if (this.closed) {
                connected = false;
            }
        }
        return connected;
    }

    @Override
    public final void setSoTimeout(int timeout) {
        synchronized (this.lock) {
            if (timeout < 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // 0, meaning no timeout on a plain Socket, becomes the 10000 ms default.
            if (timeout == 0) {
                timeout = 10000;
            }
            this.timeout = timeout;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
