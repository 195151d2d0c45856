/*
 * Opens a pinned TLS control channel to an SDPN gateway, sends one endpoint hello and turns the
 * single newline-terminated JSON reply into a HaloSdpnControlRegistration. connect retries
 * connectOnce on a new SocketConnection. connectOnce drives a native TLS engine through
 * SdpnSession, moving ciphertext between it and the socket with readAvailable and writeAll. Both
 * go through checkDeadline, so a stop request or the 25-second deadline ends the exchange.
 * parseGatewayReady checks the reply's exact shape and its binding to the runtime before building
 * engine parameters, and the native session and socket are closed whether the attempt succeeds or
 * fails.
 */
package app.protection

import android.net.VpnService
import app.emoji.HaloUtils
import app.halo.HaloLaunchRequest
import app.halo.common.HaloSupportUtils
import com.lightningflow.halo.sdpn.HaloSdpnNative
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Base64
import javax.net.ssl.SSLSocket

/**
 * The VpnService is used only to open each SocketConnection; all protocol work lives in the
 * companion functions.
 */
internal class SdpnControl(
    val vpnService: VpnService,
) {
    /**
     * Every attempt calls SocketConnection.open again, so a retry starts on a new socket and a new
     * TLS session. Any exception other than IllegalArgumentException, such as a stop or a
     * SocketTimeoutException, propagates at once without a retry.
     */
    fun connect(
        runtime: ValidatedSdpnRuntime,
        launch: HaloLaunchRequest,
        shouldStop: () -> Boolean,
    ): HaloSdpnControlRegistration {
        val connectAttempt = {
            connectOnce(runtime, SocketConnection.open(vpnService, launch, shouldStop), shouldStop)
        }
        var attempt = 1
        while (true) {
            try {
                return connectAttempt()
            } catch (error: IllegalArgumentException) {
                // Only a truncated control response is retried, at most three attempts in total.
                if (error.message != "sdpn_android_control_response_truncated" || attempt >= 3 || shouldStop()) {
                    throw error
                }
                // Linear backoff: 500 ms after the first failed attempt and 1000 ms after the
                // second. The third failure is rethrown.
                Thread.sleep(attempt * 500L)
                // Checked again after the pause, so a stop requested while sleeping ends with
                // connection_stopped instead of opening another socket.
                if (shouldStop()) {
                    throw IllegalStateException("sdpn_android_connection_stopped")
                }
                attempt++
            }
        }
    }

    companion object {
        /**
         * Size of the buffer for one socket read in readAvailable, so each chunk passed to the TLS
         * session holds at most 32768 bytes.
         */
        private const val MAX_CIPHERTEXT_BYTES = 32 * 1024

        /**
         * 64 lowercase hex characters, the same form the SHA-256 digest takes with %02x, so the
         * later pin comparison can be plain string equality.
         */
        val HEX_SHA256_PATTERN = Regex("^[0-9a-f]{64}$")
        /**
         * 43 unpadded base64url characters, the length that encodes exactly 32 bytes.
         */
        val BASE64URL_PATTERN = Regex("^[A-Za-z0-9_-]{43}$")
        /**
         * The gateway reply must carry exactly these keys. parseGatewayReady compares key sets for
         * equality, so a missing or extra key fails.
         */
        val GATEWAY_RESPONSE_KEYS = setOf(
            "schema", "type", "ok", "reason", "implementation_state",
            "accepts_endpoint_sessions", "tun_device_ready", "ipv4_forwarding_ready",
            "ipv6_forwarding_ready", "encrypted_transport_ready", "first_party_ppp_ready",
            "full_device_packet_routing", "policy_enforced", "egress_enabled",
            "ready_for_endpoint_sessions", "ready_for_full_device_routing",
            "packet_counters", "dataplane", "reported_at",
        )
        /**
         * Every one of these keys must hold true. All of them also appear in
         * GATEWAY_RESPONSE_KEYS, so the shape check runs before these reads.
         */
        val REQUIRED_TRUE_FLAGS = setOf(
            "accepts_endpoint_sessions", "egress_enabled", "encrypted_transport_ready",
            "first_party_ppp_ready", "full_device_packet_routing", "ipv4_forwarding_ready",
            "ipv6_forwarding_ready", "ok", "policy_enforced", "ready_for_endpoint_sessions",
            "ready_for_full_device_routing", "tun_device_ready",
        )
        /**
         * Exact key set required of the dataplane object.
         */
        val DATAPLANE_KEYS = setOf(
            "engine", "profile_name", "server_address", "server_port", "gateway_ip",
            "client_ip", "gateway_ipv6", "client_ipv6", "client_ipv6_prefix_length",
            "dns_servers", "ipv6_dns_servers", "sstp_certificate_sha256",
            "sstp_certificate_der_b64", "username", "admission",
            "credential_expires_in_seconds", "session_expires_at",
        )
        /**
         * Exact key set required of the admission object inside dataplane.
         */
        val ADMISSION_KEYS = setOf("schema", "session_id", "credential_id", "challenge", "expires_at")

        /**
         * Builds one JSON object followed by a newline, as UTF-8. The signed config and credential
         * are embedded as nested objects, selected_egress_node repeats the agent node id, and
         * reported_at is the current instant in ISO-8601 form.
         */
        fun buildEndpointHello(runtime: ValidatedSdpnRuntime): ByteArray {
            val signedConfig = runtime.config
            val request = JSONObject()
                .put("schema", "lightningflow.sdpn.endpoint_session.v1")
                .put("type", "sdpn_endpoint_hello")
                .put("session_id", runtime.sessionId)
                .put("tenant_id", runtime.tenantId)
                .put("device_id", runtime.deviceId)
                .put("halo_id", runtime.haloId)
                .put("agent_node_id", runtime.agentNodeId)
                .put("selected_egress_node", runtime.agentNodeId)
                .put("key_material_ref", signedConfig.getString("key_material_ref"))
                .put("route_mode", "default_route")
                .put("reported_at", Instant.now().toString())
                .put(
                    "capabilities",
                    JSONArray(
                        listOf(
                            "pinned_tls_session_v1",
                            "sstp_packet_dataplane_v1",
                            "full_device_routing_v1",
                            "signed_session_credential_v1",
                            "authenticated_session_status_v1",
                        )
                    )
                )
                .put("signed_session_config", signedConfig)
                .put("session_credential", runtime.credential)
                .toString()
                .plus("\n")
                .toByteArray(Charsets.UTF_8)
            // The same 16384-byte limit that connectOnce applies to the reply line.
            require(request.size <= 16384) { "sdpn_android_control_request_too_large" }
            return request
        }

        /**
         * Reads one byte at a time up to the first LF (10) and returns the bytes without it. A
         * line of up to 16384 bytes is returned. A 16385th byte that is not a newline ends the
         * loop with too_large. End of stream gives the truncated error that connect treats as
         * retryable.
         */
        fun readControlLine(socket: SSLSocket): ByteArray {
            val line = ByteArrayOutputStream()
            while (line.size() <= 16384) {
                val next = socket.getInputStream().read()
                if (next < 0) {
                    throw IllegalArgumentException("sdpn_android_control_response_truncated")
                }
                if (next == 10) {
                    return line.toByteArray()
                }
                line.write(next)
            }
            throw IllegalStateException("sdpn_android_control_response_too_large")
        }

        /**
         * session is a nullable var set as soon as the native handle exists, so the catch block
         * can close whatever was created before a failure.
         */
        fun connectOnce(
            runtime: ValidatedSdpnRuntime,
            connection: SocketConnection,
            shouldStop: () -> Boolean,
        ): HaloSdpnControlRegistration {
            var session: SdpnSession? = null
            val registration = try {
                // Host and both the current and next certificate pins go to the native engine as
                // JSON. The buffer is zeroed in finally, even when tlsCreate throws.
                val controlConfig = JSONObject()
                    .put("server_host", runtime.controlHost)
                    .put("certificate_sha256", runtime.gatewayTlsSha256)
                    .put("certificate_sha256_next", runtime.gatewayNextTlsSha256)
                    .toString()
                    .toByteArray(Charsets.UTF_8)
                val tls = try {
                    HaloSdpnNative.tlsCreate(controlConfig)
                } finally {
                    controlConfig.fill(0)
                }
                // A zero or negative handle means the native side failed to create a TLS context.
                if (tls <= 0L) throw IllegalStateException("sdpn_android_tls_create_failed")
                val tlsSession = SdpnSession(0).also { it.nativeHandle = tls }
                session = tlsSession
                // One 25-second budget, measured with the monotonic nanoTime, covers the
                // handshake, the hello and the reply together.
                val deadline = System.nanoTime() + 25_000_000_000L
                // Every native call on the handle is synchronized on the session object.
                val clientHello = synchronized(tlsSession) {
                    HaloSdpnNative.tlsStart(tlsSession.requireOpenHandle())
                }
                writeAll(connection, shouldStop, deadline, clientHello)
                // The handshake loop ends once the native TLS state reports 2.
                while (true) {
                    val tlsState = synchronized(tlsSession) {
                        HaloSdpnNative.tlsState(tlsSession.requireOpenHandle())
                    }
                    if (tlsState == 2) break
                    // Each round feeds whatever ciphertext arrived to the engine and writes back
                    // any handshake bytes it produced. Application data before the handshake ends
                    // is rejected outright.
                    val inbound = tlsSession.receiveCiphertext(readAvailable(deadline, shouldStop, connection))
                    if (inbound.plaintext.isNotEmpty()) {
                        throw IllegalArgumentException("sdpn_android_control_unexpected_plaintext")
                    }
                    writeAll(connection, shouldStop, deadline, inbound.ciphertext)
                }
                // The hello is encrypted and sent only after the handshake reports completion.
                writeAll(connection, shouldStop, deadline, tlsSession.sendPlaintext(buildEndpointHello(runtime)))
                // Plaintext is collected up to the first newline; anything after it is ignored.
                val buffered = ByteArrayOutputStream()
                var responseLine: ByteArray?
                do {
                    val inbound = tlsSession.receiveCiphertext(readAvailable(deadline, shouldStop, connection))
                    // Ciphertext the engine produces while decrypting is sent back each round.
                    // writeAll ignores the empty case.
                    writeAll(connection, shouldStop, deadline, inbound.ciphertext)
                    val plaintext = inbound.plaintext
                    val newline = plaintext.indexOf(10.toByte())
                    val length = if (newline < 0) plaintext.size else newline
                    // Caps the whole line at 16384 bytes. Example: with 16000 bytes already
                    // buffered, a 500-byte chunk with no newline gives 500 > 384 and fails.
                    if (length > 16384 - buffered.size()) {
                        throw IllegalArgumentException("sdpn_android_control_response_too_large")
                    }
                    buffered.write(plaintext, 0, length)
                    // Non-null only once a newline has been seen, which ends the loop.
                    responseLine = if (newline >= 0) buffered.toByteArray() else null
                } while (responseLine == null)
                // usesRelay is true only when the connection's socket is a RelaySocket.
                parseGatewayReady(
                    response = JSONObject(String(responseLine!!, Charsets.UTF_8)),
                    runtime = runtime,
                    gatewayAddress = connection.address,
                    usesRelay = connection.socket is RelaySocket,
                )
            } catch (error: Throwable) {
                // On failure the session is closed first. If that close throws, the socket is
                // still closed, and the close error replaces the original one.
                try {
                    session?.close()
                } catch (closeError: Throwable) {
                    connection.socket.close()
                    throw closeError
                }
                connection.socket.close()
                throw error
            }
            // On success the socket is closed in finally, so a failing session close still
            // releases it but discards the built registration.
            try {
                session?.close()
            } finally {
                connection.socket.close()
            }
            return registration
        }

        /**
         * Checks stop before the deadline, then sets the read timeout to the remaining time
         * clamped to 1..1000 ms. Example: 2500 ms left gives 1000, and 0.4 ms left gives 0, which
         * becomes 1. A blocked read therefore wakes at least once a second to recheck shouldStop.
         */
        fun checkDeadline(deadline: Long, shouldStop: () -> Boolean, connection: SocketConnection) {
            if (shouldStop()) throw IllegalStateException("sdpn_android_connection_stopped")
            if (System.nanoTime() >= deadline) throw SocketTimeoutException("sdpn_android_relay_control_timeout")
            connection.socket.soTimeout =
                minOf(1000, maxOf(1, ((deadline - System.nanoTime()) / 1_000_000L).toInt()))
        }

        /**
         * A read timeout only loops back to checkDeadline. A result of zero or less (end of
         * stream) raises the truncated error that connect may retry. The returned array holds
         * exactly the bytes read.
         */
        fun readAvailable(
            deadline: Long,
            shouldStop: () -> Boolean,
            connection: SocketConnection,
        ): ByteArray {
            val buffer = ByteArray(MAX_CIPHERTEXT_BYTES)
            while (true) {
                checkDeadline(deadline, shouldStop, connection)
                try {
                    val count = connection.socket.getInputStream().read(buffer)
                    if (count <= 0) throw IllegalArgumentException("sdpn_android_control_response_truncated")
                    return buffer.copyOf(count)
                } catch (_: SocketTimeoutException) {
                    continue
                }
            }
        }

        /**
         * An empty array returns before the deadline check, and a non-empty one is written whole
         * and flushed.
         */
        fun writeAll(
            connection: SocketConnection,
            shouldStop: () -> Boolean,
            deadline: Long,
            bytes: ByteArray,
        ) {
            if (bytes.isEmpty()) return
            checkDeadline(deadline, shouldStop, connection)
            connection.socket.getOutputStream().run {
                write(bytes)
                flush()
            }
        }

        fun parseGatewayReady(
            response: JSONObject,
            runtime: ValidatedSdpnRuntime,
            gatewayAddress: InetSocketAddress,
            usesRelay: Boolean,
        ): HaloSdpnControlRegistration {
            val signedConfig = runtime.config
            val sessionId = runtime.sessionId
            if (HaloSupportUtils.keySet(response) != GATEWAY_RESPONSE_KEYS) {
                throw IllegalArgumentException("sdpn_android_control_response_shape_invalid")
            }
            // reason must be present as JSON null. A string, even an empty one, fails.
            if (response.getString("schema") != "lightningflow.sdpn.gateway_session.v1" ||
                response.getString("type") != "sdpn_gateway_ready" ||
                response.getString("implementation_state") != "full_device_packet_session_authorised" ||
                !response.isNull("reason")
            ) {
                throw IllegalArgumentException("sdpn_android_control_response_invalid")
            }
            for (flag in REQUIRED_TRUE_FLAGS) {
                if (!response.getBoolean(flag)) {
                    throw IllegalArgumentException("sdpn_android_gateway_not_ready")
                }
            }
            val dataplane = response.getJSONObject("dataplane")
            if (HaloSupportUtils.keySet(dataplane) != DATAPLANE_KEYS) {
                throw IllegalArgumentException("sdpn_android_dataplane_shape_invalid")
            }
            // Binds the dataplane to this session. The SSTP username must equal the session id,
            // and the session expiry must equal the signed config's expires_at.
            if (dataplane.getString("engine") != "lightningflow_sdpn_sstp" ||
                dataplane.getString("profile_name") != "LightningFlow SDPN" ||
                dataplane.getInt("server_port") != 443 ||
                dataplane.getInt("client_ipv6_prefix_length") != 128 ||
                dataplane.getString("username") != sessionId ||
                dataplane.getString("session_expires_at") != signedConfig.getString("expires_at")
            ) {
                throw IllegalArgumentException("sdpn_android_dataplane_binding_invalid")
            }
            val clientIp = dataplane.getString("client_ip")
            requireAddress(clientIp, false)
            val gatewayIp = dataplane.getString("gateway_ip")
            requireAddress(gatewayIp, false)
            val clientIpv6 = dataplane.getString("client_ipv6")
            requireAddress(clientIpv6, true)
            val gatewayIpv6 = dataplane.getString("gateway_ipv6")
            requireAddress(gatewayIpv6, true)
            // Client and gateway must differ in both address families.
            if (clientIp == gatewayIp || clientIpv6 == gatewayIpv6) {
                throw IllegalArgumentException("sdpn_android_dataplane_address_invalid")
            }
            val dnsArray = dataplane.getJSONArray("dns_servers")
            val dnsServers = (0 until dnsArray.length()).map { dnsArray.getString(it) }
            // The DNS list must match the runtime's and hold at least one IPv4 and one IPv6 server.
            if (dnsServers != runtime.dnsServers ||
                !dnsServers.any { !it.contains(':') } ||
                !dnsServers.any { it.contains(':') }
            ) {
                throw IllegalArgumentException("sdpn_android_dataplane_dns_invalid")
            }
            val certificateSha256 = dataplane.getString("sstp_certificate_sha256")
            if (!HEX_SHA256_PATTERN.matches(certificateSha256)) {
                throw IllegalArgumentException("sdpn_android_packet_tls_pin_invalid")
            }
            val certificateDerB64 = dataplane.getString("sstp_certificate_der_b64")
            // Uses the standard Base64 alphabet, not the URL-safe one used for the challenge.
            val certificateDer = try {
                Base64.getDecoder().decode(certificateDerB64)
            } catch (error: IllegalArgumentException) {
                throw IllegalArgumentException("sdpn_android_packet_tls_certificate_invalid", error)
            }
            // The decoded DER must be 1..16384 bytes, and re-encoding must reproduce the input
            // exactly. Any text that decodes but is not the canonical encoding of those bytes is
            // therefore rejected.
            if (certificateDer.isEmpty() || certificateDer.size > 16384 ||
                Base64.getEncoder().encodeToString(certificateDer) != certificateDerB64
            ) {
                throw IllegalArgumentException("sdpn_android_packet_tls_certificate_invalid")
            }
            val digestHex = MessageDigest.getInstance("SHA-256").digest(certificateDer)
                .joinToString("") { "%02x".format(it) }
            // Binds the shipped certificate to the announced pin.
            if (digestHex != certificateSha256) {
                throw IllegalArgumentException("sdpn_android_packet_tls_certificate_invalid")
            }
            val serverAddress = dataplane.getString("server_address")
            val controlHost = runtime.controlHost
            // A generic gateway name is replaced by the control host when that host is a DNS name.
            val serverHost = if (SdpnHostnames.isDnsName(controlHost) &&
                serverAddress.equals("gateway.sdpn.example", ignoreCase = true)
            ) {
                controlHost
            } else {
                serverAddress
            }
            // The certificate name check runs only for DNS names. An IP-literal server host skips
            // it.
            if (SdpnHostnames.isDnsName(serverHost)) {
                val certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(ByteArrayInputStream(certificateDer)) as X509Certificate
                if (!SdpnHostnames.certificateMatches(certificate, serverHost)) {
                    throw IllegalArgumentException("sdpn_android_packet_tls_name_mismatch")
                }
            }
            val admission = dataplane.getJSONObject("admission")
            val credential = runtime.credential
            // The admission must name this session, use key_material_ref as credential id, and
            // expire together with the credential envelope.
            if (HaloSupportUtils.keySet(admission) != ADMISSION_KEYS ||
                admission.getString("schema") != "lightningflow.sdpn.sstp_admission.v1" ||
                admission.getString("session_id") != sessionId ||
                admission.getString("credential_id") != signedConfig.getString("key_material_ref") ||
                admission.getString("expires_at") != credential.getJSONObject("envelope").getString("expires_at")
            ) {
                throw IllegalArgumentException("sdpn_android_admission_invalid")
            }
            val challenge = admission.getString("challenge")
            if (!BASE64URL_PATTERN.matches(challenge)) {
                throw IllegalArgumentException("sdpn_android_admission_invalid")
            }
            // PPP magic number: unsigned 32-bit random value, never zero.
            var pppMagic = SecureRandom().nextInt().toLong() and 0xffffffffL
            if (pppMagic == 0L) {
                pppMagic = 1L
            }
            // Only the IPv4 DNS servers are passed to the engine, and the token comes from the
            // runtime credential, not from the gateway reply.
            val engineParameters = JSONObject()
                .put("admission_challenge_b64url", challenge)
                .put("admission_expires_at", admission.getString("expires_at"))
                .put("agent_node_id", runtime.agentNodeId)
                .put("certificate_der_b64", certificateDerB64)
                .put("client_ipv4", clientIp)
                .put("client_ipv6", clientIpv6)
                .put("credential_id", signedConfig.getString("key_material_ref"))
                .put("credential_token_b64url", credential.getString("token"))
                .put("dns_ipv4", JSONArray(dnsServers.filter { !it.contains(':') }))
                .put("gateway_ipv4", gatewayIp)
                .put("gateway_ipv6", gatewayIpv6)
                .put("ppp_magic", pppMagic)
                .put("server_host", serverHost)
                .put("session_id", sessionId)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // The serialized parameters may be at most 65536 bytes.
            if (engineParameters.size > 65536) {
                throw IllegalArgumentException("sdpn_android_engine_parameters_invalid")
            }
            // Signed node addresses are attached only when serverHost equals the control host as a
            // case-sensitive string. Otherwise the list is empty.
            val controlAddresses = if (serverHost == controlHost) runtime.signedNodeAddresses else emptyList()
            return HaloSdpnControlRegistration(
                serverHost,
                certificateSha256,
                certificateDerB64,
                clientIp,
                gatewayIp,
                clientIpv6,
                gatewayIpv6,
                ArrayList(dnsServers),
                engineParameters,
                gatewayAddress,
                controlAddresses,
                usesRelay,
            )
        }

        /**
         * First checks text: non-blank, at most 64 characters, and a ':' present exactly when ipv6
         * is requested. Then the parsed address must have the matching width, 16 bytes for IPv6
         * and otherwise not.
         */
        fun requireAddress(value: String, ipv6: Boolean) {
            if (value.isBlank() || value.length > 64 || value.contains(':') != ipv6) {
                throw IllegalArgumentException("sdpn_android_dataplane_address_invalid")
            }
            if ((HaloUtils.parseNumericIpLiteral(value).address.size == 16) != ipv6) {
                throw IllegalArgumentException("sdpn_android_dataplane_address_invalid")
            }
        }
    }
}
