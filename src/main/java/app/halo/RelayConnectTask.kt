/*
 * Fetches and checks a signed relay ticket from the deployment's control API, then uses it to open
 * a WebSocket relay over TLS through the VPN service's outer socket. The mode field, set by
 * whichever secondary constructor is used, makes invoke run either the ticket request (mode 0) or
 * the connection (any other value). The connection path itself builds a mode-0 instance to get its
 * ticket first. The ticket path rejects any response whose shape, signature, bindings or expiry
 * window do not match, and returns the URL, a HaloRelay authorization value and the earliest
 * relevant expiry. The connect path checks those values again, builds the TLS socket, wires the
 * engine, close listener and WebSocket client around shared close and lock state, and waits for
 * the relay to become ready.
 */
package app.halo

import app.halo.session.ActivationStore
import android.net.VpnService
import androidx.emoji2.text.d_2
import androidx.lifecycle.t0_2
import app.common.util.AppUtils
import app.halo.account.AccountActionContinuation
import app.protection.HaloRelayIdentities
import app.protection.RelayCloseListener
import app.protection.RelaySocket
import app.protection.RelayTicket
import app.protection.SingleUseSocketFactory
import app.protection.SocketConnection
import app.protection.TransportAssertionVerifier
import app.protection.ValidatedSdpnRuntime
import app.protection.WebSocketConnection
import clock.AllowedOrigins
import clock.Deployment
import com.lightningflow.halo.vpn.HaloVpnService
import app.relay.RelayEngine
import app.vpn.AppUtils as VpnAppUtils
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.jvm.internal.Ref

// Mode 0 fetches a signed relay ticket; mode 1 opens the relay connection with such a ticket.
class RelayConnectTask private constructor(
  private val mode: Int,
  private val vpnService: android.net.VpnService,
  private val httpClient: ApiClient,
  private val deployment: Deployment,
  private val request: ValidatedSdpnRuntime,
  private val listenerRole: String,
  private val sessionStore: ActivationStore,
) : () -> Any {
  /**
   * Builds the connecting task (mode 1), which requires a HaloVpnService because connect casts the
   * service to that type.
   */
  constructor(
    vpnService: HaloVpnService,
    httpClient: ApiClient,
    deployment: Deployment,
    request: ValidatedSdpnRuntime,
    sessionStore: ActivationStore,
    listenerRole: String,
  ) : this(1, vpnService, httpClient, deployment, request, listenerRole, sessionStore)

  /**
   * Builds the ticket-fetching task (mode 0); the parameter order differs from the other
   * constructor, so named arguments avoid swapping same-typed values.
   */
  constructor(
    request: ValidatedSdpnRuntime,
    httpClient: ApiClient,
    listenerRole: String,
    sessionStore: ActivationStore,
    deployment: Deployment,
    vpnService: VpnService,
  ) : this(0, vpnService, httpClient, deployment, request, listenerRole, sessionStore)

  /**
   * Returns Any, so callers cast the result to RelayTicket or SocketConnection according to the
   * constructor they used.
   */
  override fun invoke(): Any = when (mode) {
    0 -> requestTicket()
    else -> connect()
  }

  /**
   * Every check throws IllegalArgumentException with a distinct code, so a failed ticket never
   * yields a partial result.
   */
  private fun requestTicket(): RelayTicket {
    val activation = request.activation
    val connectionScopeId = request.sessionId
    val tenantId = request.tenantId
    val deviceId = request.deviceId
    val controlPlaneDeviceId = activation.deviceId
    val platform = httpClient.platform
    // Both device ids must equal the platform's device id, and the request's tenant must equal the
    // activation's tenant, before any network call is made.
    if (controlPlaneDeviceId != platform.deviceId() || deviceId != platform.deviceId() || tenantId != activation.tenantId) {
      throw IllegalArgumentException("halo_activation_device_binding_invalid")
    }
    // Each call takes a new sequence number from the store under "relay_ticket"; a value of zero
    // or less is rejected below.
    val relaySequence = sessionStore.nextSequence("relay_ticket")
    val now = Instant.now()
    // A random UUID without dashes gives 32 hex characters, inside the 16..128 length the next
    // check allows.
    val nonce = UUID.randomUUID().toString().replace("-", "")
    val haloId = activation.activationId
    val purpose = listenerRole
    if (purpose !in HaloRelayIdentities.allowedPurposes || relaySequence <= 0 || nonce.length !in 16..128 || !HaloRelayIdentities.relayIdPattern.a(haloId) || !HaloRelayIdentities.relayIdPattern.a(controlPlaneDeviceId) || !HaloRelayIdentities.relayIdPattern.a(connectionScopeId)) throw IllegalArgumentException("sdpn_android_relay_request_invalid")
    // linkedMapOf keeps the fields in insertion order when the body is serialized.
    val body = linkedMapOf("schema" to "lightningflow.halo.public_relay_ticket_request.v1", "activation_id" to haloId, "device_id" to controlPlaneDeviceId, "platform" to "android", "timestamp" to now.toString(), "nonce" to nonce, "sequence" to relaySequence, "session_id" to connectionScopeId, "listener_role" to purpose, "listener_profile" to "default")
    val response = httpClient.postJson("${deployment.baseUrl}/api/v1/halo/devices/sdpn/relay-ticket", body, vpnService)
    // Taken after the response arrives; every freshness check below is measured against this
    // instant.
    val signedAt = Instant.now()
    val verificationKey = deployment.verificationKey
    val assignment = request.assignment
    val nodeId = request.agentNodeId
    // The response must have exactly the keys ok, relay_url and ticket, and ok must be the boolean
    // true.
    if (purpose !in HaloRelayIdentities.allowedPurposes || HaloRelayIdentities.keySet(response) != setOf("ok", "relay_url", "ticket") || response.opt("ok") != true) throw IllegalArgumentException("sdpn_android_relay_response_invalid")
    val primaryAssignment = assignment.getJSONObject("primary")
    // Only the cloudflare_websocket transport counts as the gateway case, which changes endpoint
    // selection, host checks and expiry.
    val gateway = primaryAssignment.opt("transport") == "cloudflare_websocket"
    val assertion = request.transportAssertion
    // If an assertion is present, its c must equal request.configSha256 and its d must be later
    // than signedAt.
    if (assertion != null && (assertion.c != request.configSha256 || !(assertion.d as Instant).isAfter(signedAt))) throw IllegalArgumentException("sdpn_android_transport_assertion_stale")
    // Gateway assignments use their own endpoint; lf-sdpn-tls requires an assertion to supply it;
    // any other transport is rejected.
    val advertisedEndpoint = if (gateway) primaryAssignment.getString("endpoint") else if (primaryAssignment.opt("transport") == "lf-sdpn-tls" && assertion != null) assertion.n(signedAt) ?: throw IllegalArgumentException("sdpn_android_relay_authority_expired") else throw IllegalArgumentException("sdpn_android_relay_authority_required")
    val host = TransportAssertionVerifier.validateRelayEndpoint(advertisedEndpoint)
    val assignmentExpiresAt = Instant.parse(assignment.getString("expires_at"))
    val configExpiresAt = Instant.parse(request.config.getString("expires_at"))
    // In the gateway case the validated endpoint host must also be the control host on port 443,
    // and both assignment and config must still be unexpired.
    if (primaryAssignment.opt("listener_profile") != "default" || primaryAssignment.opt("node_id") != nodeId || gateway && (request.controlHost != host || request.controlPort != 443) || !assignmentExpiresAt.isAfter(signedAt) || !configExpiresAt.isAfter(signedAt)) throw IllegalArgumentException("sdpn_android_relay_assignment_invalid")
    val expectedUrl = "wss://$host/v1/relay"
    if (response.opt("relay_url") != expectedUrl) throw IllegalArgumentException("sdpn_android_relay_url_invalid")
    val ticket = response.getJSONObject("ticket")
    val signedTicket = ticket.getJSONObject("signed")
    val signature = ticket.getJSONObject("signature")
    // Key sets must match exactly, so extra or missing fields fail, and both signature and ticket
    // must name the deployment's signing key.
    if (HaloRelayIdentities.keySet(ticket) != setOf("signed", "signature") || HaloRelayIdentities.keySet(signedTicket) != HaloRelayIdentities.claimNames || HaloRelayIdentities.keySet(signature) != setOf("algorithm", "key_id", "value") || signature.opt("algorithm") != "ed25519" || signature.opt("key_id") != deployment.signingKeyId || signedTicket.opt("signing_key_id") != deployment.signingKeyId) throw IllegalArgumentException("sdpn_android_relay_ticket_shape_invalid")
    // max_uses must be the Int 1 and every other signed field a string; the map follows the key
    // order of keySet.
    val signedFields = HaloRelayIdentities.keySet(signedTicket).associateWith<String, Any> { name ->
      if (name == "max_uses") {
        val maxUses = signedTicket.opt(name)
        if (maxUses !is Int || maxUses != 1) throw IllegalArgumentException("sdpn_android_relay_ticket_uses_invalid")
        maxUses
      } else {
        signedTicket.opt(name) as? String ?: throw IllegalArgumentException("sdpn_android_relay_ticket_field_invalid")
      }
    }
    val signatureBytes = d_2.i(64, signature.getString("value"), "sdpn_android_relay_ticket_signature_invalid")
    try {
      val verifier = t0_2(verificationKey, ByteArray(0), ByteArray(0))
      // The signed message is the UTF-8 bytes of the canonical serialization of the signed fields.
      val message = StringBuilder().also { builder -> AppUtils.appendCanonicalValue(builder, signedFields) }.toString().toByteArray(Charsets.UTF_8)
      val messageSuffix = verifier.f as ByteArray
      val outputPrefix = verifier.e_2 as ByteArray
      // When the object built from the key carries a non-empty prefix or suffix, the signature
      // must start with the prefix, which is removed, and the suffix is appended to the message
      // before checking.
      if (outputPrefix.isNotEmpty() || messageSuffix.isNotEmpty()) {
        val signatureWithoutPrefix = if (signatureBytes.size < outputPrefix.size || (0 until outputPrefix.size).any { index -> signatureBytes[index] != outputPrefix[index] }) throw GeneralSecurityException("Invalid signature (output prefix mismatch)") else signatureBytes.copyOfRange(outputPrefix.size, signatureBytes.size)
        verifier.q(signatureWithoutPrefix, if (messageSuffix.isNotEmpty()) AppUtils.concatBytes(message, messageSuffix) else message)
      } else verifier.q(signatureBytes, message)
    } catch (e: GeneralSecurityException) {
      // Any GeneralSecurityException from checking becomes the same invalid-signature code.
      throw IllegalArgumentException("sdpn_android_relay_ticket_signature_invalid", e)
    }
    // For example, role gateway_control gives "cfwss-control-" plus the first 24 characters of
    // sha256Hex over nodeId, a NUL character and the role; any other role gives "cfwss-packet-".
    val listenerId = "cfwss-${if (purpose == "gateway_control") "control" else "packet"}-${HaloRelayIdentities.sha256Hex("$nodeId\u0000$purpose").take(24)}"
    // Ties the ticket to this request's scope, node, tenant, device, halo, role, listener and
    // endpoint, requires ticket_id to be 32 lowercase hex characters and checks the listed ids
    // against relayIdPattern.
    if (signedFields["schema"] != "lightningflow.sdpn.cloudflare_relay_endpoint_ticket.v1" || signedFields["purpose"] != "halo_sdpn_cloudflare_relay_endpoint_open" || signedFields["connection_scope_id"] != connectionScopeId || signedFields["node_id"] != nodeId || signedFields["tenant_id"] != tenantId || signedFields["device_id"] != HaloRelayIdentities.relayIdentity("device", deviceId) || signedFields["halo_id"] != HaloRelayIdentities.relayIdentity("halo", request.haloId) || signedFields["listener_role"] != purpose || signedFields["listener_id"] != listenerId || signedFields["advertised_endpoint"] != advertisedEndpoint || !Pattern.compile("^[0-9a-f]{32}$").matcher(signedFields["ticket_id"] as String).matches() || listOf("connection_scope_id", "device_id", "halo_id", "listener_id", "node_id", "relay_id", "signing_key_id", "tenant_id").any { name -> !HaloRelayIdentities.relayIdPattern.a(signedFields[name] as String) }) throw IllegalArgumentException("sdpn_android_relay_ticket_binding_invalid")
    val issuedAt = d_2.n(signedFields["issued_at"] as String)
    val expiresAt = d_2.n(signedFields["expires_at"] as String)
    // Issued no later than signedAt, not yet expired, and a lifetime of 10 to 120 seconds: issued
    // at 100 and expiring at 160 gives 60 and passes, while 100 to 105 fails.
    if (!AllowedOrigins.isNotAfter(issuedAt, signedAt) || !expiresAt.isAfter(signedAt) || expiresAt.epochSecond - issuedAt.epochSecond !in 10L..120L) throw IllegalArgumentException("sdpn_android_relay_ticket_expired")
    // The token is URL-safe Base64 without padding of the canonical form of kind "endpoint" plus
    // the signed fields and signature strings.
    val encodedTicket = Base64.getUrlEncoder().withoutPadding().encodeToString(StringBuilder().also { builder -> AppUtils.appendCanonicalValue(builder, mapOf("kind" to "endpoint", "ticket" to mapOf("signed" to signedFields, "signature" to HaloRelayIdentities.keySet(signature).associateWith { signature.getString(it) }))) }.toString().toByteArray(Charsets.UTF_8))
    // Takes the earliest time, e.g. ticket 12:00:30, assignment 12:05, config 12:10 gives
    // 12:00:30; a non-gateway assignment requires the assertion's f to be non-null.
    val absoluteExpiry = listOf(assignmentExpiresAt, configExpiresAt, assertion?.d as Instant? ?: configExpiresAt, if (gateway) configExpiresAt else requireNotNull(assertion?.f as Instant?)).fold(expiresAt) { current, next -> if (current > next) next else current }
    return RelayTicket(expectedUrl, "HaloRelay $encodedTicket", absoluteExpiry)
  }

  /**
   * Any failure after the outer socket opens is caught, sockets are closed and a generic
   * IOException is thrown.
   */
  private fun connect(): SocketConnection {
    val service = vpnService as HaloVpnService
    if (service.isStopping) throw IllegalStateException("sdpn_android_connection_stopped")
    // Fetches a fresh ticket by running a mode-0 task with the same inputs.
    val ticket = RelayConnectTask(request, httpClient, listenerRole, sessionStore, deployment, service).invoke() as RelayTicket
    val cancelled = service::relayCancelled
    val authorization = ticket.authorization
    // A parse failure becomes IOException, while a parsed URL of the wrong shape below raises
    // IllegalArgumentException.
    val uri = try {
      URI(ticket.url)
    } catch (e: Exception) {
      throw IOException("sdpn_relay_url_invalid")
    }
    val host = uri.host
    // Port -1 means no explicit port, so only wss on the default port or 443, with path /v1/relay
    // and no query, fragment or user info, passes.
    if (uri.scheme != "wss" || host == null || host.isBlank() || uri.port !in listOf(-1, 443) || uri.rawPath != "/v1/relay" || uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null) throw IllegalArgumentException("sdpn_relay_url_invalid")
    // "HaloRelay " is 10 characters, so the minimum of 11 demands at least one token character;
    // only printable ASCII 0x20..0x7e is allowed.
    if (!authorization.startsWith("HaloRelay ") || authorization.length !in 11..16384 || !authorization.all { it >= ' ' && it < '\u007f' }) throw IllegalArgumentException("sdpn_relay_authorization_invalid")
    val nanoTime = System.nanoTime()
    // The millisecond budget is turned into nanoseconds: 5000 ms adds 5,000,000,000 to the current
    // nanoTime.
    val deadline = VpnAppUtils.remainingTimeoutMillis(cancelled, ticket) * 1_000_000L + nanoTime
    val connection = AppUtils.connectOuterSocket(service, uri.host, 443, VpnAppUtils.remainingTimeoutMillis(cancelled, ticket), emptyList())
    val rawSocket = connection.socket
    var socket: SSLSocket? = null
    var relaySocket: RelaySocket? = null
    try {
      // Initializing with nulls uses the default key managers, trust managers and random source.
      val context = SSLContext.getInstance("TLS")
      context.init(null, null, null)
      // The TLS socket is layered over the connected outer socket; autoClose true closes the outer
      // socket when the TLS socket closes.
      val sslSocket = context.socketFactory.createSocket(rawSocket, uri.host, 443, true) as SSLSocket
      socket = sslSocket
      // Keeps only TLSv1.2 and TLSv1.3 among those the provider supports.
      sslSocket.enabledProtocols = sslSocket.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
      val sslParameters = sslSocket.sslParameters
      // HTTPS endpoint identification makes the handshake check the certificate against uri.host.
      sslParameters.endpointIdentificationAlgorithm = "HTTPS"
      sslSocket.sslParameters = sslParameters
      sslSocket.soTimeout = VpnAppUtils.remainingTimeoutMillis(cancelled, ticket)
      sslSocket.startHandshake()
      VpnAppUtils.remainingTimeoutMillis(cancelled, ticket)
      // A timeout of zero makes later reads block without a limit, as the relay is long-lived once
      // connected.
      sslSocket.soTimeout = 0
      val closed = AtomicBoolean(false)
      val lock = Any()
      // The ref breaks the construction cycle: the engine and close listener need the client, but
      // the client needs the relay built from them, so the ref is filled afterwards.
      val clientRef = Ref.ObjectRef<WebSocketConnection>()
      val engine = RelayEngine(clientRef, lock, closed, cancelled, 2)
      val closer = RelayCloseListener(closed, connection, sslSocket, clientRef)
      val relay = RelaySocket(engine, closer)
      val headers = mapOf("Authorization" to authorization, "Cache-Control" to "no-store", "Pragma" to "no-cache")
      val handshakeTimeout = VpnAppUtils.remainingTimeoutMillis(cancelled, ticket)
      clientRef.element = WebSocketConnection(uri, relay, lock, clientRef, closed, cancelled, closer, headers, handshakeTimeout)
      relaySocket = relay
      // The client opens over the already handshaken sslSocket instead of dialing again.
      clientRef.element.socketFactory = SingleUseSocketFactory(AtomicBoolean(false), sslSocket)
      clientRef.element.open()
      val client = clientRef.element
      client.connected = true
      client.running = true
      client.startReader()
      // Uses the smaller of what is left of the deadline and a fresh budget: 3,000,000,000 ns left
      // gives 3000 ms, and a fresh budget of 4000 keeps 3000.
      val readyTimeout = ((deadline - System.nanoTime()) / 1_000_000).coerceAtMost(VpnAppUtils.remainingTimeoutMillis(cancelled, ticket).toLong())
      // This exception is caught below and ends in the generic connect failure.
      if (readyTimeout <= 0L) throw SocketTimeoutException("sdpn_relay_ready_timeout")
      relay.awaitCondition(readyTimeout.toInt(), AccountActionContinuation(service))
      // Checked after the wait so a cancellation during readiness is not returned as a live
      // connection.
      if (cancelled()) throw IOException("sdpn_relay_cancelled")
      return SocketConnection(relay, connection.address)
    } catch (e: Exception) {
    }
    // Reached only after an exception; the outer socket, relay and TLS socket are each closed
    // before the generic failure is thrown.
    try {
      rawSocket.close()
    } catch (e: Exception) {
    }
    relaySocket?.close()
    val openSocket = socket
    if (openSocket != null) {
      try {
        openSocket.close()
      } catch (e: Exception) {
      }
    }
    throw IOException("sdpn_relay_connect_failed")
  }
}
