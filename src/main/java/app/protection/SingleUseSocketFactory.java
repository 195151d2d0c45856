/*
 * Holds one socket and an atomic used flag; the no-argument createSocket is the only way to obtain
 * the socket, and only its first call succeeds.
 */
package app.protection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * The relay WebSocket client's socket factory: it hands out the already connected and verified TLS
 * socket once, so the client speaks over it instead of dialling on its own. A second request, or a
 * request for a new connection, fails.
 */
public final class SingleUseSocketFactory extends SocketFactory {
    public final AtomicBoolean used;
    public final SSLSocket socket;

    public SingleUseSocketFactory(AtomicBoolean used, SSLSocket socket) {
        this.used = used;
        this.socket = socket;
    }

    @Override
    public Socket createSocket() throws IOException {
        // compareAndSet makes the hand-out atomic: of two concurrent callers exactly one gets the
        // socket and the other a SocketException, so two connections never share the TLS stream.
        if (!this.used.compareAndSet(false, true)) {
            throw new SocketException("sdpn_relay_socket_reused");
        }
        return this.socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // Every addressed overload fails because dialling would bypass the already verified
        // socket; WebSocketConnection.open only calls the no-argument form.
        throw new SocketException("sdpn_relay_socket_unconnected");
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        throw new SocketException("sdpn_relay_socket_unconnected");
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        throw new SocketException("sdpn_relay_socket_unconnected");
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        throw new SocketException("sdpn_relay_socket_unconnected");
    }
}
