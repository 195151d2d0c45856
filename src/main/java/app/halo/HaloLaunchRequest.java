/*
 * Opens a session's control channel, either from a relay callback or as a direct socket dialled
 * through the service. invoke() adapts open() to a no-argument function, using the service given
 * at construction.
 */
package app.halo;

import android.net.VpnService;

import app.common.util.AppUtils;
import app.protection.SocketConnection;

import java.io.IOException;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * How to open the gateway control channel of a session (HaloVpnService.createGatewayChannel):
 * through the relay when the session has one (relay opens it: RelayConnectTask in its connect
 * mode), else a protected socket straight to the control host and port, dialled at the signed node
 * addresses. Each open() gives a fresh connection.
 */
public final class HaloLaunchRequest implements Function0<SocketConnection> {
    /** Time allowed for a direct connect, ms. */
    public static final int DIRECT_TIMEOUT_MS = 10000;

    public final String controlHost;
    public final int controlPort;
    public final List<String> signedNodeAddresses;
    /** Opens the channel through the relay; null for a direct channel. */
    public final Function0<?> relay;
    /** The service whose protect() keeps a direct socket off the tunnel; null when relay opens it. */
    public final VpnService vpnService;

    public HaloLaunchRequest(String controlHost, int controlPort, List<String> signedNodeAddresses, Function0<?> relay) {
        this(null, controlHost, controlPort, signedNodeAddresses, relay);
    }

    public HaloLaunchRequest(VpnService vpnService, String controlHost, int controlPort, List<String> signedNodeAddresses,
            Function0<?> relay) {
        this.vpnService = vpnService;
        this.controlHost = controlHost;
        this.controlPort = controlPort;
        this.signedNodeAddresses = signedNodeAddresses;
        this.relay = relay;
    }

    /** Opens the channel; a direct one is protected on vpnService. */
    public SocketConnection open(VpnService vpnService) throws IOException {
        if (relay != null) {
            Object opened = relay.invoke();
            // The relay may return any type; anything that is not a SocketConnection, null
            // included, is refused with the same code as a missing service.
            if (!(opened instanceof SocketConnection)) {
                throw new IllegalStateException("sdpn_android_control_carrier_invalid");
            }
            return (SocketConnection) opened;
        }
        // A direct socket needs a service to protect it, so without one the call fails instead of
        // dialling.
        if (vpnService == null) {
            throw new IllegalStateException("sdpn_android_control_carrier_invalid");
        }
        return AppUtils.connectOuterSocket(vpnService, controlHost, controlPort, DIRECT_TIMEOUT_MS, signedNodeAddresses);
    }

    /** open() on the service given at construction. */
    @Override
    public SocketConnection invoke() {
        try {
            return open(vpnService);
        } catch (IOException e) {
            // Function0.invoke cannot declare IOException, so the same IOException is rethrown
            // unchecked and callers of invoke() see it unwrapped.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast to T is erased at run time, so the checked exception passes through unwrapped; the
     * RuntimeException return type only lets callers write "throw sneakyThrow(e)", because the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
