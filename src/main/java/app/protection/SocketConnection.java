/*
 * Value pair of an outer socket and its gateway address, plus a factory that hands opening to the
 * launch request and checks a stop flag before and after it.
 */
package app.protection;

import android.net.VpnService;

import app.halo.HaloLaunchRequest;

import kotlin.jvm.functions.Function0;

import runtime.Checks;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * An open outer connection: a socket that bypasses the VPN (a protected TCP socket, or a
 * RelaySocket carried over the relay WebSocket) and the address it reaches the gateway at.
 */
public final class SocketConnection {
    public final Socket socket;
    public final InetSocketAddress address;

    public SocketConnection(Socket socket, InetSocketAddress address) {
        Checks.requireParameter(socket, "socket");
        Checks.requireParameter(address, "address");
        this.socket = socket;
        this.address = address;
    }

    /**
     * Opens a fresh gateway control channel for SdpnControl.connect as the launch request says:
     * through its relay carrier (RelayConnectTask, "gateway_control") or as a protected socket on
     * vpnService straight to the control host. A stop requested while it was opening closes the
     * socket again.
     */
    public static SocketConnection open(VpnService vpnService, HaloLaunchRequest launch, Function0<Boolean> shouldStop) throws IOException {
        // Checked first so that a stop already requested never opens a socket.
        if (shouldStop.invoke()) {
            throw new IllegalStateException("sdpn_android_connection_stopped");
        }
        SocketConnection connection = launch.open(vpnService);
        if (shouldStop.invoke()) {
            // The second check catches a stop that arrived while launch.open ran; the socket is
            // closed here because the caller never receives it. Both stops throw
            // IllegalStateException, not IOException.
            connection.socket.close();
            throw new IllegalStateException("sdpn_android_connection_stopped");
        }
        return connection;
    }

    @Override
    public String toString() {
        return "HaloSocketConnection(socket=" + this.socket + ", address=" + this.address + ')';
    }
}
