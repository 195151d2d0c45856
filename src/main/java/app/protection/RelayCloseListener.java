/*
 * Shares the closed flag and the client reference with the relay's other parts; if teardown runs
 * while the reference is still empty, only the two sockets are closed.
 */
package app.protection;

import kotlin.jvm.internal.Ref;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

/**
 * Tears down one relay connection exactly once: the WebSocket client, the TLS socket and the
 * protected outer socket under it. RelaySocket calls it on its first close, and the WebSocket client
 * when the WebSocket closes; whichever comes first does the work. closed is the flag the relay's
 * sender also watches, so queued sends stop at once.
 */
public final class RelayCloseListener {
    public final AtomicBoolean closed;
    public final SocketConnection connection;
    public final SSLSocket sslSocket;
    public final Ref.ObjectRef<WebSocketConnection> clientRef;

    public RelayCloseListener(AtomicBoolean closed, SocketConnection connection, SSLSocket sslSocket, Ref.ObjectRef<WebSocketConnection> clientRef) {
        this.closed = closed;
        this.connection = connection;
        this.sslSocket = sslSocket;
        this.clientRef = clientRef;
    }

    public final void onClosed() {
        // compareAndSet lets exactly one caller through; later or concurrent calls return at once,
        // so the client is stopped and the sockets closed a single time.
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        WebSocketConnection client = this.clientRef.element;
        if (client != null) {
            client.stop();
        }
        // The TLS socket is closed before the outer socket it wraps, and close errors are dropped
        // so the second close still runs.
        closeQuietly(this.sslSocket);
        closeQuietly(this.connection.socket);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
