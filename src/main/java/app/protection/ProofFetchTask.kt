/*
 * Opens one control connection for a validated session and returns what the control exchange
 * yields. Relay sessions hand the carrier's connection straight to SdpnControl.connectOnce. Other
 * sessions first try a direct outer socket, and use the carrier only when that connect fails and
 * the session's transport assertion passes its checks. A direct connection is wrapped in pinned
 * TLS, sends the endpoint hello, and parses a single gateway-ready line. stopSignal is polled
 * between steps, and a true result aborts with IllegalStateException.
 */
package app.protection

import org.json.JSONObject
import app.common.util.AppUtils
import java.security.SecureRandom
import java.time.Instant
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

internal class ProofFetchTask(
    val connector: SdpnControl,
    val session: ValidatedSdpnRuntime,
    val carrier: (() -> SocketConnection)?,
    val stopSignal: () -> Boolean,
) : () -> Any {
    override fun invoke(): Any {
        if (stopSignal()) throw IllegalStateException("sdpn_android_connection_stopped")
        if (session.usesRelay) {
            require(carrier != null) { "sdpn_android_relay_carrier_required" }
            val connection = carrier()
            return SdpnControl.connectOnce(session, connection, stopSignal)
        }
        // A supplied carrier is refused for a non-relay session when there is no transport
        // assertion or its e value is null.
        if (carrier != null && session.transportAssertion?.e as String? == null) {
            throw IllegalArgumentException("sdpn_android_direct_carrier_required")
        }
        if (stopSignal()) throw IllegalStateException("sdpn_android_connection_stopped")
        // The paired Boolean records whether the connection came from the carrier, so later steps
        // can skip local TLS for it.
        val networkAttempt = try {
            AppUtils.connectOuterSocket(connector.vpnService, session.controlHost, session.controlPort, 10000, session.signedNodeAddresses) to false
        } catch (connectError: ConnectFailedException) {
            // A direct connection failed; fall back to the carrier only with a current transport assertion.
            when {
                stopSignal() -> throw IllegalStateException("sdpn_android_connection_stopped")
                carrier == null -> throw connectError
                else -> {
                    val assertion = session.transportAssertion
                    if (assertion == null || assertion.c as String? != session.configSha256) throw connectError
                    // A null result from n for the current instant also rejects the fallback and
                    // rethrows the original connect error.
                    assertion.n(Instant.now()) ?: throw connectError
                    carrier() to true
                }
            }
        }
        val connection = networkAttempt.first
        val isRelay = networkAttempt.second
        // The socket is closed before aborting, so a stop that arrives after connecting does not
        // leave it open.
        if (stopSignal()) {
            connection.socket.close()
            throw IllegalStateException("sdpn_android_connection_stopped")
        }
        if (isRelay) return SdpnControl.connectOnce(session, connection, stopSignal)
        val gatewayFingerprint  = session.gatewayTlsSha256
        val nextGatewayTlsSha256  = session.gatewayNextTlsSha256
        val controlHost  = session.controlHost
        // The host name is passed only when isDnsName accepts controlHost. Otherwise null is
        // passed.
        val pinnedTrustManager = PinnedTrustManager(gatewayFingerprint, nextGatewayTlsSha256, if (SdpnHostnames.isDnsName(controlHost)) controlHost else null)
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(pinnedTrustManager), SecureRandom()) }
        // With autoClose true, closing tlsSocket also closes connection.socket. The finally block
        // closes connection.socket directly only if that close throws.
        val tlsSocket = context.socketFactory.createSocket(connection.socket, session.controlHost, session.controlPort, true) as SSLSocket
        tlsSocket.soTimeout = 15000
        // Only TLS 1.3 and 1.2 are offered, and only those the platform supports; if neither is
        // supported the handshake fails.
        tlsSocket.enabledProtocols = tlsSocket.supportedProtocols.filter { it == "TLSv1.3" || it == "TLSv1.2" }.toTypedArray()
        val registration = try {
            tlsSocket.startHandshake()
            // A finished handshake alone is not accepted; the trust manager must also report
            // trusted.
            if (!pinnedTrustManager.trusted) throw IllegalArgumentException("sdpn_android_control_tls_pin_unverified")
            if (stopSignal()) throw IllegalStateException("sdpn_android_connection_stopped")
            tlsSocket.getOutputStream().write(SdpnControl.buildEndpointHello(session))
            tlsSocket.getOutputStream().flush()
            // session.usesRelay is always false here, since relay sessions returned earlier.
            SdpnControl.parseGatewayReady(JSONObject(String(SdpnControl.readControlLine(tlsSocket), Charsets.UTF_8)), session, connection.address, session.usesRelay)
        } finally {
            try {
                tlsSocket.close()
            } catch (_: Exception) {
                connection.socket.close()
            }
        }
        return registration
    }
}
