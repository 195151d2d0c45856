/*
 * Drives one relay WebSocket over a socket opened beforehand: open sends the upgrade and blocks
 * until the handshake completes, startReader then moves decoding to a background thread, and each
 * decoded binary message is parsed as a relay frame that updates the shared RelaySocket under its
 * lock. socketFactory must be set before open, and startReader called only after open returns.
 * Failures of every kind end in relay.fail with a sdpn_ code, and a WebSocket close also runs the
 * shared RelayCloseListener so the sockets are torn down once.
 */
package app.protection;

import androidx.activity.e;

import app.callback.SwitchTask;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.exceptions.InvalidHandshakeException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.HandshakeImpl1Client;

import relay.ProtocolDraft;
import websocket.FrameQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * The relay's WebSocket client (Java-WebSocket's WebSocketClient as the app extends it). It speaks
 * over the TLS socket its factory (socketFactory) hands out, writes through the library's writer
 * task (androidx.activity.e kind 15) and reads on its own thread once startReader is called.
 *
 * Each binary message carries one relay frame, [type u8][length u32 BE][body]:
 * 1 data (1 to 32768 bytes, one window slot), 2 credit (u32 count of window slots granted back),
 * 3 ready (empty: the relay has reached the gateway listener), 4 end of data (empty: the relay
 * sends nothing more). Anything else, text messages included, fails the relay.
 */
public final class WebSocketConnection extends WebSocketAdapter {
    public static final int FRAME_DATA = 1;
    public static final int FRAME_CREDIT = 2;
    public static final int FRAME_READY = 3;
    public static final int FRAME_END = 4;
    /**
     * Only messages shaped like the app's own codes ("sdpn_" then lowercase letters, digits and
     * underscores) reach relay.fail unchanged; others become sdpn_relay_failed.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^sdpn_[a-z0-9_]+$");

    public final URI uri;
    public final RelaySocket relay;
    /** The send lock RelayEngine waits under. */
    public final Object lock;
    /** The ref the engine and the closer read this client from. */
    public final Ref.ObjectRef<WebSocketConnection> clientRef;
    public final AtomicBoolean closed;
    public final Function0<Boolean> cancelled;
    public final RelayCloseListener closeListener;
    public final Map<String, String> headers;
    /**
     * In milliseconds; open converts it to a nanoTime deadline.
     */
    public final int handshakeTimeout;
    /** One WebSocketImpl under the three names its callers use. */
    public final FrameQueue engine;
    public final FrameQueue frameQueue;
    public final FrameQueue outbound;
    /** The socket factory the connection is opened with (a SingleUseSocketFactory). */
    public SocketFactory socketFactory;
    public Socket socket;
    public OutputStream output;
    public InputStream input;
    /**
     * connected and running are volatile because stop and the close callback clear them from other
     * threads while the reader loop polls running.
     */
    public volatile boolean connected;
    public volatile boolean running;
    private Thread writer;
    private Thread reader;

    public WebSocketConnection(URI uri, RelaySocket relay, Object lock, Ref.ObjectRef<WebSocketConnection> clientRef, AtomicBoolean closed, Function0<Boolean> cancelled, RelayCloseListener closeListener, Map<String, String> headers, int handshakeTimeout) {
        this.uri = uri;
        this.relay = relay;
        this.lock = lock;
        this.clientRef = clientRef;
        this.closed = closed;
        this.cancelled = cancelled;
        this.closeListener = closeListener;
        this.headers = headers;
        this.handshakeTimeout = handshakeTimeout;
        // The queue gets this adapter as its listener, so decoded frames and state changes come
        // back through the onWebsocket callbacks below.
        FrameQueue queue = new FrameQueue(this, new ProtocolDraft());
        this.engine = queue;
        this.frameQueue = queue;
        this.outbound = queue;
    }

    /**
     * Takes the socket from the factory, sends the upgrade request with the headers, starts the
     * writer and reads on the calling thread until the server accepts the upgrade, at most
     * handshakeTimeout ms. Frames that arrive with the response are handled at once.
     */
    public final void open() throws IOException {
        SocketFactory factory = this.socketFactory;
        // open must not run before the factory is assigned; there is no fallback to dialling.
        if (factory == null) {
            throw new IllegalStateException("sdpn_relay_socket_missing");
        }
        Socket opened = factory.createSocket();
        this.socket = opened;
        this.input = opened.getInputStream();
        this.output = opened.getOutputStream();
        HandshakeImpl1Client request = new HandshakeImpl1Client();
        String path = this.uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (this.uri.getRawQuery() != null) {
            path = path + '?' + this.uri.getRawQuery();
        }
        request.setResourceDescriptor(path);
        int port = this.uri.getPort();
        // The port is left out of Host when it is absent or the default 443; port 8443 gives
        // "host:8443".
        request.put("Host", port == -1 || port == 443 ? this.uri.getHost() : this.uri.getHost() + ":" + port);
        for (Map.Entry<String, String> header : this.headers.entrySet()) {
            request.put(header.getKey(), header.getValue());
        }
        try {
            // startHandshake only queues the upgrade request; nothing reaches the socket until the
            // writer thread below starts.
            this.engine.startHandshake(request);
        } catch (InvalidHandshakeException e) {
            throw new IOException("sdpn_relay_handshake_failed", e);
        }
        Thread writeThread = new Thread(new e(this, this));
        this.writer = writeThread;
        writeThread.start();
        // With handshakeTimeout 5000 the deadline lies 5 s ahead; each pass reads for min(1000,
        // remaining) ms but never under 1 ms, since a timeout of 0 would block forever.
        long deadline = System.nanoTime() + this.handshakeTimeout * 1000000L;
        byte[] buffer = new byte[16384];
        while (!this.engine.isOpen()) {
            // Cancellation is tested before the engine state, so a torn-down connection reports
            // sdpn_relay_cancelled rather than a handshake failure.
            if (this.closed.get() || this.cancelled.invoke()) {
                throw new IOException("sdpn_relay_cancelled");
            }
            if (this.engine.isClosing() || this.engine.isClosed()) {
                throw new IOException("sdpn_relay_handshake_failed");
            }
            long remainingMs = (deadline - System.nanoTime()) / 1000000L;
            if (remainingMs <= 0) {
                throw new SocketTimeoutException("sdpn_relay_handshake_timeout");
            }
            // Short slices keep the stop and cancel checks above responsive.
            opened.setSoTimeout((int) Math.max(1L, Math.min(1000L, remainingMs)));
            int read;
            try {
                read = this.input.read(buffer);
            } catch (SocketTimeoutException slice) {
                // A slice timeout is not an error; the loop rechecks cancellation and the overall
                // deadline.
                continue;
            }
            if (read < 0) {
                // eot lets the engine close and run its close callbacks before the handshake
                // failure is thrown.
                this.engine.eot();
                throw new IOException("sdpn_relay_handshake_failed");
            }
            // Only the bytes just read are wrapped, because the buffer is reused on every pass.
            this.engine.decode(ByteBuffer.wrap(buffer, 0, read));
        }
        // Back to blocking reads with no timeout for the reader thread, so idle periods on the
        // relay are not failures at this level.
        opened.setSoTimeout(0);
    }

    /** Reads and decodes until the connection closes; end of stream or a read error ends it. */
    public final void startReader() {
        Thread readThread = new Thread(this::readLoop);
        readThread.setName("WebSocketReadThread-" + readThread.getId());
        this.reader = readThread;
        readThread.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[16384];
        try {
            // stop and the close callback clear running, but a read that is already blocked
            // returns only when data arrives or the socket is closed.
            while (this.running && !this.engine.isClosing() && !this.engine.isClosed()) {
                int read = this.input.read(buffer);
                if (read < 0) {
                    break;
                }
                this.engine.decode(ByteBuffer.wrap(buffer, 0, read));
            }
            // On a normal end of stream, eot lets the engine finish closing, which drives
            // onWebsocketClose.
            this.engine.eot();
        } catch (IOException e) {
            // I/O errors are reported first and eot follows; when the sockets were closed on
            // purpose, onFailure ignores the error because closed is already set.
            onFailure(e);
            this.engine.eot();
        } catch (RuntimeException e) {
            onFailure(e);
            // Any other exception, such as one thrown in a message handler, closes the connection
            // abnormally with the exception message as reason.
            this.engine.closeConnection(CloseFrame.ABNORMAL_CLOSE, e.getMessage());
        }
    }

    /**
     * Starts the closing handshake if the connection is open, then stops the writer, which sends
     * what is queued (the close frame included) and closes the socket. Waits at most a second for it.
     */
    public final void stop() {
        // The flags are cleared first so the reader loop stops at its next check.
        this.running = false;
        this.connected = false;
        try {
            // Only an open engine is sent a close frame; RuntimeExceptions from close are
            // swallowed so the writer is still stopped.
            if (this.engine.isOpen()) {
                this.engine.close(CloseFrame.NORMAL);
            }
        } catch (RuntimeException ignored) {
        }
        Thread writeThread = this.writer;
        // The writer is never joined from itself, which would wait on its own end; the join is
        // bounded to one second, and an interrupt of the caller is restored.
        if (writeThread != null && writeThread != Thread.currentThread()) {
            writeThread.interrupt();
            try {
                writeThread.join(1000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The client's onError: the relay fails with the error's code, or sdpn_relay_failed. Errors
     * after the connection was torn down on purpose (its sockets closed under it) are not failures.
     */
    public final void onFailure(Exception error) {
        if (this.closed.get()) {
            return;
        }
        String message = error.getMessage();
        // "sdpn_relay_timeout" passes through unchanged, while "Socket closed" or a null message
        // becomes sdpn_relay_failed.
        this.relay.fail(message != null && CODE_PATTERN.matcher(message).matches() ? message : "sdpn_relay_failed");
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) {
        // The failure is recorded under the lock, but relay.fail is called only after the lock is
        // released.
        String failure = null;
        RelaySocket relaySocket = this.relay;
        synchronized (relaySocket.lock) {
            // A message shorter than the 5-byte header is malformed, and the length must equal
            // exactly the bytes left: a 10-byte message needs length 5.
            if (blob.remaining() < 5) {
                failure = "sdpn_relay_frame_invalid";
            } else {
                int type = blob.get() & 0xff;
                int length = blob.getInt();
                if (length != blob.remaining()) {
                    failure = "sdpn_relay_frame_invalid";
                } else if (!relaySocket.closed) {
                    switch (type) {
                        case FRAME_DATA:
                            // The relay may only send into free window slots, and only between
                            // ready and end of data.
                            if (!relaySocket.connected || relaySocket.endOfData || length == 0 || length > 32768
                                    || relaySocket.queue.size() >= relaySocket.windowSize) {
                                failure = "sdpn_relay_protocol_invalid";
                            } else {
                                byte[] body = new byte[length];
                                blob.get(body);
                                relaySocket.queue.addLast(body);
                            }
                            break;
                        case FRAME_CREDIT:
                            // A credit body must be exactly 4 bytes; any other length reads as 0
                            // and fails, as does a grant above windowSize.
                            int granted = length == 4 ? blob.getInt() : 0;
                            if (granted <= 0 || granted > relaySocket.windowSize) {
                                failure = "sdpn_relay_protocol_invalid";
                            } else {
                                relaySocket.availableCredits += granted;
                            }
                            break;
                        case FRAME_READY:
                            // A second ready frame is an error, so connected goes from false to
                            // true only once.
                            if (length != 0 || relaySocket.connected) {
                                failure = "sdpn_relay_protocol_invalid";
                            } else {
                                relaySocket.connected = true;
                            }
                            break;
                        case FRAME_END:
                            if (length != 0) {
                                failure = "sdpn_relay_protocol_invalid";
                            } else {
                                // End of data keeps the frames already queued; RelayInputStream
                                // drains them before it returns -1.
                                relaySocket.endOfData = true;
                            }
                            break;
                        default:
                            failure = "sdpn_relay_protocol_invalid";
                            break;
                    }
                }
            }
            // Every message wakes all waiters, whether it added data, credit, ready or end or was
            // invalid, so blocked threads recheck the state.
            relaySocket.lock.notifyAll();
        }
        if (failure != null) {
            relaySocket.fail(failure);
        }
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, String message) {
        // Text messages have no place in the relay protocol and always fail it.
        this.relay.fail("sdpn_relay_protocol_invalid");
    }

    @Override
    public void onWebsocketOpen(WebSocket conn, Handshakedata handshake) {
        // open() sees the engine turn open; the relay itself is ready only after its ready frame.
    }

    @Override
    public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        // Both close paths meet here: relay.fail records sdpn_relay_closed, and the close listener
        // tears down the client and sockets once.
        this.running = false;
        this.connected = false;
        this.relay.fail("sdpn_relay_closed");
        this.closeListener.onClosed();
    }

    @Override
    public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
    }

    @Override
    public void onWebsocketError(WebSocket conn, Exception error) {
        onFailure(error);
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata frame) {
        // Answered with a pong that echoes the payload.
        new SwitchTask(this, this.engine, frame, 3).invoke();
    }

    @Override
    public void onWriteDemand(WebSocket conn) {
        // The writer task blocks on the outbound queue, so there is nothing to wake.
    }

    @Override
    public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
        // Read into a local because socket is a plain field; the result is null until open takes
        // the socket, and null if the address is not an InetSocketAddress.
        Socket current = this.socket;
        return current != null && current.getLocalSocketAddress() instanceof InetSocketAddress
                ? (InetSocketAddress) current.getLocalSocketAddress() : null;
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
        Socket current = this.socket;
        return current != null && current.getRemoteSocketAddress() instanceof InetSocketAddress
                ? (InetSocketAddress) current.getRemoteSocketAddress() : null;
    }

    @Override
    public String toString() {
        return "HaloRelayWebSocket(uri=" + this.uri + ", connected=" + this.connected + ')';
    }
}
