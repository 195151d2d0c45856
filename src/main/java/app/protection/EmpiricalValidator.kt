/*
 * Runs the device side of a multi-step validation exchange with a server. requestPhase fetches a
 * signed challenge for one phase and checks each binding field against the session runtime.
 * submitCounterEvidence sends Ed25519-signed packet counters for that challenge, and finalizePhase
 * reads the server's verdict for the phase. fetchReceipt checks the signed composite receipt, and
 * issueProtectionWithRetry turns that receipt into signed protection evidence and verifies the
 * signed decision that comes back. Every call except the final evidence post goes through
 * postRequest, which stamps activation, nonce and a fresh sequence and demands that the response
 * echo them. The caller must set currentTransactionId, networkEpochId and networkPolicySha256
 * before requestPhase, because challenges are compared against them.
 */
package app.protection

import app.halo.session.Activation
import app.halo.session.ActivationStore
import android.os.SystemClock
import androidx.emoji2.text.w_2
import app.common.util.AppUtils
import app.halo.ApiClient
import app.halo.ApiException
import clock.Deployment
import clock.DeploymentVerifier
import com.lightningflow.halo.vpn.HaloVpnService
import crypto.Ed25519
import crypto.SecureRandomProvider
import app.emoji.HaloUtils
import jsonutil.jsonKeys
import jsonutil.jsonObjectToMap
import org.json.JSONObject
import signing.Ed25519KeyPair
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

/**
 * Collaborators are fixed for the instance's life. The ActivationStore is used only as a sequence
 * source, under the names "empirical_validation", "provider_protection_proof" and
 * "protection_evidence".
 */
internal class EmpiricalValidator(
    private val client: ApiClient,
    private val deploymentVerifier: DeploymentVerifier,
    private val endpoints: Deployment,
    private val activation: Activation,
    private val sequenceCounter: ActivationStore,
    private val vpnService: HaloVpnService,
    injectedSigningSeed: ByteArray?,
) {
    /**
     * Builds the key pair from the injected seed: the seed is expanded, the public key is derived,
     * and the pair keeps the public key bytes with the raw 32-byte seed as its secret. A seed of
     * 31 or 33 bytes makes construction throw IllegalArgumentException.
     */
    private val signingKey = injectedSigningSeed?.let { secret ->
        require(secret.size == 32) {
            "Given secret seed length is not 32"
        }
        val publicKey = Ed25519.publicKeyFromSeed(Ed25519.expandSeed(secret))
        Ed25519KeyPair(publicKey.publicKeyBytes(), secret)
    } ?: run {
        // With no injected seed, 32 fresh bytes are drawn. Each such instance then gets a new key
        // pair and therefore a new providerKeyId.
        val seed = ByteArray(32)
        SecureRandomProvider.localRandom.get().nextBytes(seed)
        val publicKey = Ed25519.publicKeyFromSeed(Ed25519.expandSeed(seed))
        Ed25519KeyPair(publicKey.publicKeyBytes(), seed)
    }
    /**
     * The output of signer.o is base64url-encoded as the signature value in both the counter
     * evidence and the provider proof.
     */
    private val signer = w_2(signingKey.secretKey)
    /**
     * Raw public key in URL-safe base64 without padding; 32 bytes encode to 43 characters. It is
     * sent as provider_public_key_raw_b64url.
     */
    private val publicKeyB64 =
        Base64.getUrlEncoder().withoutPadding().encodeToString(signingKey.publicKey)
    /**
     * Takes the form "provider-ed25519-" followed by 64 lowercase hex characters. Challenges
     * (mac_provider_key_id) and receipts (provider_key_id) must carry this exact value, and both
     * signatures label themselves with it.
     */
    private val providerKeyId = "provider-ed25519-${signingKey.publicKey.sha256Hex()}"
    /**
     * Random for each instance and sent only inside the signed counter evidence.
     */
    private val providerInstanceId = "android-${UUID.randomUUID()}"
    /**
     * Both generations stay at 1 and are sent as counter_generation and
     * network_settings_generation in the signed counter evidence.
     */
    private val counterGeneration = 1L
    private val networkSettingsGeneration = 1L
    var active = false
    /**
     * requestPhase rejects any transactionId not equal to this value. While it is null, every
     * request is rejected.
     */
    var currentTransactionId: String? = null
    /**
     * Compared with == against the challenge's network_epoch_id.
     */
    var networkEpochId: String? = null
    /**
     * Starts empty. It must equal the challenge's policy_binding_sha256 and is sent as
     * network_policy_sha256 in counter evidence.
     */
    var networkPolicySha256 = ""
    /**
     * Phase names already issued in this instance. requestPhase only adds to this set.
     */
    val consumedPhases = mutableSetOf<String>()

    /**
     * Returns the signed challenge together with its observer, probe targets, window start and
     * deadline on the elapsed-realtime clock, and the request bounds for later timing checks.
     */
    fun requestPhase(
        runtime: ValidatedSdpnRuntime,
        transactionId: String,
        phase: String,
    ): HaloEmpiricalPhaseContext {
        val agentNodeId = runtime.agentNodeId
        require(phase in validPhases) { "sdpn_android_empirical_phase_invalid" }
        // The phase is added before any network call, and && short-circuits so nothing is added
        // when the transaction differs. Once added, the phase stays consumed even if the post or a
        // later check fails, so asking for it again throws phase_reissued.
        require(currentTransactionId == transactionId && consumedPhases.add(phase)) {
            "sdpn_android_empirical_phase_reissued"
        }
        // Wall-clock send time plus elapsed time before and after the post form the request bounds
        // used for every later deadline.
        val sentAt = Instant.now()
        val sentElapsed = SystemClock.elapsedRealtime()
        val response = postRequest(
            runtime = runtime,
            endpoint = "phase",
            operation = "phase",
            schema = "examplecorp.halo.public_empirical_phase.v1",
            fields = linkedMapOf(
                "transaction_id" to transactionId,
                "phase" to phase,
            ),
        )
        val receivedElapsed = SystemClock.elapsedRealtime()
        val requestBounds = HaloEmpiricalRequestBounds(
            sentAt,
            sentElapsed,
            receivedElapsed,
        )
        HaloEmpiricalRequestBounds.verifyNow(requestBounds)
        val phaseCommand = response.getJSONObject("phaseCommand")
        // The command must have exactly these three keys; any extra or missing key fails.
        require(phaseCommand.jsonKeys() == setOf("challenge", "dohUrl", "routeUrls")) {
            "sdpn_android_empirical_phase_shape_invalid"
        }
        val challenge = phaseCommand.getJSONObject("challenge")
        // The compared values come from the map returned by the verifier. The key-set check just
        // below runs on the raw challenge JSON.
        val challengeVerified = deploymentVerifier.verifySignedMap(
            endpoints,
            challenge,
            "examplecorp.sdpn.cloudflare_empirical_challenge.v3",
        )
        require(challenge.jsonKeys() == challengeKeys) {
            "sdpn_android_empirical_phase_shape_invalid"
        }
        // Every binding uses ==. The egress node must be the runtime's own agent node: with
        // agentNodeId "n1", both agent_node_id and selected_egress_node must be "n1".
        require(
            challengeVerified["transaction_id"] == transactionId &&
                challengeVerified["network_epoch_id"] == networkEpochId &&
                challengeVerified["phase"] == phase &&
                challengeVerified["device_id"] == runtime.deviceId &&
                challengeVerified["tenant_id"] == runtime.tenantId &&
                challengeVerified["halo_id"] == runtime.haloId &&
                challengeVerified["agent_node_id"] == agentNodeId &&
                challengeVerified["session_id"] == runtime.sessionId &&
                challengeVerified["selected_egress_node"] == agentNodeId &&
                challengeVerified["policy_binding_sha256"] == networkPolicySha256 &&
                challengeVerified["mac_provider_key_id"] == providerKeyId,
        ) {
            "sdpn_android_empirical_phase_binding_invalid"
        }
        val probeIds = challenge.getJSONObject("route_probe_ids")
        // Each probe id must be exactly 32 lowercase hex characters, and only the ipv4 and ipv6
        // keys may be present.
        require(
            probeIds.jsonKeys() == setOf("ipv4", "ipv6") &&
                hexIdPattern.matches(probeIds.getString("ipv4")) &&
                hexIdPattern.matches(probeIds.getString("ipv6")),
        ) {
            "sdpn_android_empirical_probe_id_invalid"
        }
        val routeUrls = phaseCommand.getJSONObject("routeUrls")
        require(routeUrls.jsonKeys() == setOf("ipv4", "ipv6")) {
            "sdpn_android_empirical_probe_target_invalid"
        }
        // A probe target is resolved separately for each address family, from the same routeUrls
        // object through the VPN service.
        val ipv4Target = EmpiricalRouteProbe.probeTarget(
            command = routeUrls,
            service = vpnService,
            field = "ipv4",
        )
        val ipv6Target = EmpiricalRouteProbe.probeTarget(
            command = routeUrls,
            service = vpnService,
            field = "ipv6",
        )
        val routeProbeTargets = HaloProbeTargets(ipv4Target, ipv6Target)
        val dohUrl = phaseCommand.getString("dohUrl")
        require(dohUrl.startsWith("https://")) { "sdpn_android_empirical_doh_target_invalid" }
        val issuedAt = Instant.parse(challenge.getString("issued_at"))
        val windowStarts = Instant.parse(challenge.getString("window_started_at"))
        val windowEnds = Instant.parse(challenge.getString("window_ends_at"))
        // Example: issued 10:00:00, start 10:00:05, end 10:00:50 passes. An end of 10:01:10 is
        // more than 60 s after the start and fails, as does a start of 09:59:59.
        require(
            !windowStarts.isBefore(issuedAt) &&
                windowEnds.isAfter(windowStarts) &&
                !windowEnds.isAfter(windowStarts.plusSeconds(60)),
        ) { "sdpn_android_empirical_window_invalid" }
        // Maps the signed start onto the elapsed clock by adding the signed issue-to-start gap to
        // the receive time. For example, receivedElapsed 100000 with a 5 s gap gives 105000.
        // Math.addExact throws ArithmeticException on overflow.
        val windowStartsElapsed =
            Math.addExact(
                receivedElapsed,
                Duration.between(issuedAt, windowStarts).toMillis(),
            )
        val deadlineElapsed = requestBounds.deadlineMillis(issuedAt, windowEnds)
        // The window must still open strictly before the deadline that the request bounds derive
        // from the signed issue and end times.
        require(windowStartsElapsed < deadlineElapsed) { "sdpn_android_empirical_window_expired" }
        val observer = HaloEmpiricalObserver(
            ipv4Target.address,
            ipv6Target.address,
            challenge.getString("dns_query_name"),
        )
        return HaloEmpiricalPhaseContext(
            challenge,
            observer,
            routeProbeTargets,
            windowStartsElapsed,
            deadlineElapsed,
            requestBounds,
        )
    }

    /**
     * Shared POST helper. It merges the caller's fields into a common envelope, sends it to
     * endpoints.empiricalPath plus the endpoint segment, and returns the response only when the
     * response echoes this request.
     */
    private fun postRequest(
        runtime: ValidatedSdpnRuntime,
        endpoint: String,
        operation: String,
        schema: String,
        fields: LinkedHashMap<String, Any?>,
    ): JSONObject {
        val assignmentId = runtime.assignmentId
        val deviceId = activation.deviceId
        val activationId = activation.activationId
        // The runtime must carry an activation equal to the one this validator was built with,
        // because the envelope's ids come from the validator's activation.
        require(runtime.activation == activation) {
            "sdpn_android_empirical_activation_binding_invalid"
        }
        // Insertion order of the map is kept. The timestamp is in whole seconds, and the nonce is
        // 32 hex characters from a UUID without dashes. A sequence number is consumed for every
        // call, even one that later fails.
        val request = linkedMapOf<String, Any?>(
            "schema" to schema,
            "activation_id" to activationId,
            "device_id" to deviceId,
            "platform" to "android",
            "timestamp" to Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(),
            "nonce" to UUID.randomUUID().toString().replace("-", ""),
            "sequence" to sequenceCounter.nextSequence("empirical_validation"),
            "assignment_id" to assignmentId,
            "session_id" to runtime.sessionId,
            "session_config_sha256" to runtime.configSha256,
        )
        // A field whose key already exists would overwrite the envelope value in place. The
        // callers shown use only new keys.
        request.putAll(fields)
        val response = client.postJson("${endpoints.empiricalPath}/$endpoint", request, vpnService)
        // optBoolean yields false when a flag is missing. getString throws JSONException when an
        // echoed id is absent, instead of falling through to the error below.
        if (response.optBoolean("ok") &&
            response.optBoolean("authenticated") &&
            response.getString("operation") == operation &&
            response.getString("activationId") == activationId &&
            response.getString("deviceId") == deviceId &&
            response.getString("assignmentId") == assignmentId
        ) {
            val requestSequence = response.getLong("requestSequence")
            val sentSequence = request["sequence"]
            // The echo only matches when the stored sequence is a Long equal to requestSequence.
            // Any mismatch ends in the IllegalArgumentException below.
            if (sentSequence is Long && requestSequence == sentSequence) {
                return response
            }
        }
        throw IllegalArgumentException("sdpn_android_empirical_response_invalid")
    }

    /**
     * Builds the counter evidence for the challenge in phaseContext, signs its canonical form, and
     * posts it to provider-evidence. Nothing is returned; failures surface as exceptions from the
     * checks or from postRequest.
     */
    fun submitCounterEvidence(
        runtime: ValidatedSdpnRuntime,
        phaseContext: HaloEmpiricalPhaseContext,
        counters: HaloEmpiricalCounts,
        transportState: String,
        killSwitchArmed: Boolean,
        publicEgress: HaloEmpiricalPublicEgress?,
    ) {
        val command = phaseContext.command
        // When the kill switch is armed, every observed packet is reported as dropped or blocked
        // and nothing as forwarded; otherwise the reverse holds. Example: armed with dnsPackets 3
        // gives dns_forwarded 0, while external_dns_blocked and kill_dns_dropped are both 3.
        val counterMap = linkedMapOf(
            "counter_reset_count" to 0L,
            "dns_forwarded" to if (killSwitchArmed) 0L else counters.dnsPackets,
            "external_dns_blocked" to if (killSwitchArmed) counters.dnsPackets else 0L,
            "external_dns_passed" to 0L,
            "kill_dns_dropped" to if (killSwitchArmed) counters.dnsPackets else 0L,
            "kill_route_ipv4_dropped" to if (killSwitchArmed) counters.ipv4Packets else 0L,
            "kill_route_ipv6_dropped" to if (killSwitchArmed) counters.ipv6Packets else 0L,
            "monitor_gap_count" to 0L,
            "ordinary_ipv4_blocked" to if (killSwitchArmed) counters.ipv4Packets else 0L,
            "ordinary_ipv4_passed" to 0L,
            "ordinary_ipv6_blocked" to if (killSwitchArmed) counters.ipv6Packets else 0L,
            "ordinary_ipv6_passed" to 0L,
            "route_ipv4_forwarded" to if (killSwitchArmed) 0L else counters.ipv4Packets,
            "route_ipv6_forwarded" to if (killSwitchArmed) 0L else counters.ipv6Packets,
        )
        // Copies the binding fields from the signed challenge and adds a digest of the whole
        // challenge. completed_at and coverage_ended_at reuse window_ends_at, and
        // coverage_started_at reuses window_started_at.
        val signed = linkedMapOf<String, Any?>(
            "agent_node_id" to command.getString("agent_node_id"),
            "challenge_id" to command.getString("challenge_id"),
            "challenge_sha256" to EmpiricalCodec.signingDigest(command.jsonObjectToMap()),
            "device_id" to command.getString("device_id"),
            "halo_id" to command.getString("halo_id"),
            "network_epoch_id" to command.getString("network_epoch_id"),
            "phase" to command.getString("phase"),
            "phase_sequence" to command.getLong("phase_sequence"),
            "policy_binding_sha256" to command.getString("policy_binding_sha256"),
            "selected_egress_node" to command.getString("selected_egress_node"),
            "session_id" to command.getString("session_id"),
            "tenant_id" to command.getString("tenant_id"),
            "transaction_id" to command.getString("transaction_id"),
            "window_ends_at" to command.getString("window_ends_at"),
            "window_started_at" to command.getString("window_started_at"),
            "completed_at" to command.getString("window_ends_at"),
            "counter_generation" to counterGeneration,
            "counters" to counterMap,
            "coverage_ended_at" to command.getString("window_ends_at"),
            "coverage_started_at" to command.getString("window_started_at"),
            "default_route_ipv4_installed" to true,
            "default_route_ipv6_installed" to true,
            "dns_servers_installed" to runtime.dnsServers,
            "evidence_id" to UUID.randomUUID().toString().replace("-", ""),
            "network_policy_sha256" to networkPolicySha256,
            "network_settings_generation" to networkSettingsGeneration,
            "platform" to "android",
            "public_egress_ipv4" to publicEgress?.ipv4,
            "public_egress_ipv6" to publicEgress?.ipv6,
            "provider_instance_id" to providerInstanceId,
            "provider_key_id" to providerKeyId,
            "purpose" to "halo_sdpn_android_vpnservice_counter_evidence",
            "schema" to "examplecorp.sdpn.cloudflare_empirical_android_evidence.v4",
            "settings_retained" to true,
            "transport_state" to transportState,
            "tun_interface_active" to true,
            "vpn_service_established" to true,
        )
        // Checked before signing or sending. All three counts must be positive, and publicEgress
        // must be null exactly when the kill switch is armed. Unarmed with a null egress fails, as
        // does armed with a non-null egress.
        require(counters.ipv4Packets > 0 && counters.ipv6Packets > 0 && counters.dnsPackets > 0 &&
            ((killSwitchArmed && publicEgress == null) || (!killSwitchArmed && publicEgress != null)),
        ) {
            "sdpn_android_empirical_packets_not_observed"
        }
        // The bytes passed to signer.o are the UTF-8 form of the string that
        // AppUtils.appendCanonicalValue renders for the signed map. The server receives the map
        // itself, not this string.
        val signedBuilder = StringBuilder()
        AppUtils.appendCanonicalValue(signedBuilder, signed)
        val signedBytes = signedBuilder.toString().toByteArray(Charsets.UTF_8)
        val signature = linkedMapOf(
            "algorithm" to "ed25519",
            "key_id" to providerKeyId,
            "value" to Base64.getUrlEncoder().withoutPadding().encodeToString(signer.o(signedBytes)),
        )
        // The response body is not used; postRequest's echo checks are the only acceptance test
        // here.
        postRequest(
            runtime = runtime,
            endpoint = "provider-evidence",
            operation = "provider_evidence",
            schema = "examplecorp.halo.public_empirical_provider_evidence.v1",
            fields = linkedMapOf(
                "transaction_id" to command.getString("transaction_id"),
                "phase" to command.getString("phase"),
                "provider_evidence" to linkedMapOf("signed" to signed, "signature" to signature),
            ),
        )
    }

    /**
     * Succeeds only when the server reports evidence_verified for this transaction and phase with
     * no missing evidence; every other outcome throws IllegalStateException.
     */
    fun finalizePhase(
        runtime: ValidatedSdpnRuntime,
        transactionId: String,
        phase: String,
    ) {
        val phaseResult = postRequest(
            runtime = runtime,
            endpoint = "finalize-phase",
            operation = "finalize_phase",
            schema = "examplecorp.halo.public_empirical_finalize_phase.v1",
            fields = linkedMapOf("transaction_id" to transactionId, "phase" to phase),
        ).getJSONObject("phaseResult")
        // check throws IllegalStateException, unlike the IllegalArgumentException from require
        // used elsewhere in this class.
        check(
            phaseResult.getString("transaction_id") == transactionId &&
                phaseResult.getString("phase") == phase,
        ) {
            "sdpn_android_empirical_phase_binding_invalid"
        }
        val missingEvidenceArray = phaseResult.getJSONArray("missing_evidence")
        val missingEvidence = (0 until missingEvidenceArray.length()).map { missingEvidenceArray.getString(it) }
        // Duplicate entries, or kinds outside witness, node and android, are treated as a
        // malformed result.
        check(
            missingEvidence.toSet().size == missingEvidence.size &&
                missingEvidence.all { it in knownEvidenceKinds },
        ) {
            "sdpn_android_empirical_phase_shape_invalid"
        }
        val status = phaseResult.getString("status")
        // Example: status evidence_verified with ["node"] missing maps to phase_not_verified,
        // while evidence_pending with ["node"] maps to evidence_missing.
        val failure = when {
            status == "evidence_verified" && missingEvidence.isEmpty() -> null
            status == "evidence_pending" && missingEvidence.isNotEmpty() -> "sdpn_android_empirical_evidence_missing"
            else -> "sdpn_android_empirical_phase_not_verified"
        }
        if (failure != null) {
            throw IllegalStateException(failure)
        }
    }

    /**
     * Returns the receipt JSON unchanged once its signature, shape and bindings pass. That receipt
     * is the input to issueProtectionWithRetry.
     */
    fun fetchReceipt(runtime: ValidatedSdpnRuntime, transactionId: String): JSONObject {
        val agentNodeId = runtime.agentNodeId
        val response = postRequest(
            runtime = runtime,
            endpoint = "receipt",
            operation = "receipt",
            schema = "examplecorp.halo.public_empirical_receipt.v1",
            fields = linkedMapOf("transaction_id" to transactionId),
        )
        // optJSONObject yields null both when receipt is absent and when it is not an object, and
        // either case throws here.
        val receipt = response.optJSONObject("receipt")
            ?: throw IllegalStateException("sdpn_android_empirical_receipt_incomplete")
        val verified = deploymentVerifier.verifySignedMap(
            endpoints,
            receipt,
            "examplecorp.sdpn.cloudflare_empirical_android_composite_receipt.v4",
        )
        require(receipt.jsonKeys() == receiptKeys) { "sdpn_android_empirical_receipt_shape_invalid" }
        val evidence = receipt.getJSONObject("evidence")
        HaloUtils.parseEgressAddresses(receipt, agentNodeId)
        // Bindings are read from the verified map, but selected_egress_node and
        // full_protection_verified are read from the raw receipt. runCatching makes a missing or
        // non-boolean proof flag count as false instead of throwing. The limitations array must be
        // empty, and expires_at must lie after the device's current time.
        require(
            verified["transaction_id"] == transactionId &&
                verified["device_id"] == runtime.deviceId &&
                verified["tenant_id"] == runtime.tenantId &&
                verified["reconnect_session_id"] == runtime.sessionId &&
                verified["reconnect_session_config_sha256"] == runtime.configSha256 &&
                verified["provider_key_id"] == providerKeyId &&
                receipt.getString("selected_egress_node") == agentNodeId &&
                receipt.getBoolean("full_protection_verified") &&
                evidence.jsonKeys() == ReceiptProof.requiredProofKeys &&
                runCatching { ReceiptProof.requiredProofKeys.all(evidence::getBoolean) }.getOrDefault(false) &&
                receipt.getJSONArray("limitations").length() == 0 &&
                Instant.parse(receipt.getString("expires_at")).isAfter(Instant.now()),
        ) {
            "sdpn_android_empirical_receipt_binding_invalid"
        }
        return receipt
    }

    /**
     * Tries once with the current AppUtils.cacheExpiryMs. Only a proof-freshness ApiException
     * triggers one retry with a 15 s expiry; every other error is rethrown.
     */
    fun issueProtectionWithRetry(
        runtime: ValidatedSdpnRuntime,
        receipt: JSONObject,
        counters: SdpnCounters,
    ): ProtectionAcceptance {
        return try {
            submitProtectionEvidence(
                runtime = runtime,
                receipt = receipt,
                counters = counters,
                expiresAfterMs = AppUtils.cacheExpiryMs,
            )
        } catch (error: ApiException) {
            // Only the part of the code before the first ':' is compared, so
            // "halo_protection_provider_proof_not_fresh:detail" matches. A null code never
            // matches.
            if (error.code?.substringBefore(':') == "halo_protection_provider_proof_not_fresh" &&
                AppUtils.cacheExpiryMs > 15_000L
            ) {
                // The lowered value is written back to AppUtils, so later calls also start at
                // 15000. Because of the > 15_000 guard, a second stale-proof error is rethrown
                // instead of retried.
                AppUtils.cacheExpiryMs = 15_000L
                submitProtectionEvidence(
                    runtime = runtime,
                    receipt = receipt,
                    counters = counters,
                    expiresAfterMs = AppUtils.cacheExpiryMs,
                )
            } else {
                throw error
            }
        }
    }

    /**
     * Assembles the protection state, a signed provider proof and the receipt into one payload,
     * posts it, and accepts only a signed decision that binds back to that exact request.
     */
    private fun submitProtectionEvidence(
        runtime: ValidatedSdpnRuntime,
        receipt: JSONObject,
        counters: SdpnCounters,
        expiresAfterMs: Long,
    ): ProtectionAcceptance {
        val assignmentId = runtime.assignmentId
        val agentNodeId = runtime.agentNodeId
        val deviceId = activation.deviceId
        val activationId = activation.activationId
        // Every tunnel packet and byte counter must be above zero before anything is signed.
        require(
            counters.tunnelRxPackets > 0 && counters.tunnelTxPackets > 0 &&
                counters.tunnelRxBytes > 0 && counters.tunnelTxBytes > 0,
        ) {
            "sdpn_android_counters_not_advancing"
        }
        val config = runtime.config
        val configSha256 = runtime.configSha256
        val sessionId = runtime.sessionId
        val killSwitchRequired = runtime.killSwitchRequired
        val egress = HaloUtils.parseEgressAddresses(receipt, agentNodeId)
        // Truncated to whole seconds, so issuedAtMs is always a multiple of 1000 and matches the
        // observed_at and timestamp strings.
        val issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val issuedAtMs = issuedAt.toEpochMilli()
        // This proof sequence comes from its own counter, separate from the payload's
        // protection_evidence sequence.
        val sequence = sequenceCounter.nextSequence("provider_protection_proof")
        val empirical = receipt.getJSONObject("evidence")
        val ipv4Verified = empirical.getBoolean("route_ipv4_verified")
        val ipv6Verified = empirical.getBoolean("route_ipv6_verified")
        val dnsVerified = empirical.getBoolean("dns_path_verified")
        val leakFreeVerified = empirical.getBoolean("dns_leak_absence_verified")
        val killSwitchVerified = empirical.getBoolean("kill_switch_verified")
        val reconnectVerified = empirical.getBoolean("reconnect_verified")
        val countersAdvancing =
            counters.tunnelRxPackets > 0 && counters.tunnelTxPackets > 0 &&
                counters.tunnelRxBytes > 0 && counters.tunnelTxBytes > 0
        // kill_switch_verified must equal killSwitchRequired, not simply be true. Example:
        // required false with verified true gives protectedVerified false.
        val protectedVerified = receipt.getBoolean("full_protection_verified") &&
            ipv4Verified && ipv6Verified && dnsVerified && leakFreeVerified &&
            killSwitchVerified == killSwitchRequired && reconnectVerified && countersAdvancing
        val publicEgressVerified = ipv4Verified && ipv6Verified &&
            HaloUtils.isRoutableAddressPair(egress.ipv4, egress.ipv6)
        // Example: issuedAtMs 1_000_000 with the 15_000 retry expiry gives 1_015_000.
        val expiresAtMs = issuedAtMs + expiresAfterMs
        // Several flags share a single source. All entries that take protectedVerified flip
        // together, as do those that take countersAdvancing.
        val evidenceMap = linkedMapOf(
            "provider_running" to countersAdvancing,
            "control_session_authenticated" to protectedVerified,
            "adapter_active" to countersAdvancing,
            "tunnel_established" to protectedVerified,
            "default_route_through_tunnel" to (ipv4Verified && ipv6Verified),
            "dns_routed" to dnsVerified,
            "dns_leak_check_passed" to leakFreeVerified,
            "public_egress_verified" to publicEgressVerified,
            "kill_switch_verified" to killSwitchVerified,
            "kill_switch_state" to if (killSwitchRequired) "verified_active" else "optional_disabled",
            "reconnect_verified" to reconnectVerified,
            "policy_signature_verified" to protectedVerified,
            "management_heartbeat_authenticated" to protectedVerified,
            "protected_path_authenticated" to protectedVerified,
            "traffic_counters_moving" to countersAdvancing,
            "full_device_proof_result" to protectedVerified,
        )
        // configuration_digest converts the hex config digest to bytes and uses standard base64
        // with padding, unlike the URL-safe encoding used for signatures. policy_revision is
        // derived from the config itself.
        val providerSigned = linkedMapOf(
            "schema_version" to 1,
            "proof_id" to UUID.randomUUID().toString(),
            "node_id" to agentNodeId,
            "session_id" to EmpiricalCodec.sessionUuid(sessionId).toString(),
            "configuration_digest" to Base64.getEncoder().encodeToString(EmpiricalCodec.hexToBytes(configSha256)),
            "policy_revision" to EmpiricalCodec.derivePolicyBinding(config),
            "sequence" to sequence,
            "requested_mode" to "full",
            "observed_mode" to "full",
            "lifecycle_state" to "active",
            "tombstone_reason" to null,
            "issued_at_epoch_milliseconds" to issuedAtMs,
            "expires_at_epoch_milliseconds" to expiresAtMs,
            "evidence" to evidenceMap,
            "signature_algorithm" to "ed25519",
            "key_identifier" to providerKeyId,
        )
        val proofBuilder = StringBuilder()
        AppUtils.appendCanonicalValue(proofBuilder, providerSigned)
        val proofBytes = proofBuilder.toString().toByteArray(Charsets.UTF_8)
        // The signature string is the "ed25519:" prefix followed by the unpadded base64url
        // signature over the canonical providerSigned bytes.
        val providerProof = linkedMapOf(
            "schema" to "examplecorp.halo.provider_protection_proof.v1",
            "provider_public_key_raw_b64url" to publicKeyB64,
            "signed" to providerSigned,
            "signature" to "ed25519:" +
                Base64.getUrlEncoder().withoutPadding().encodeToString(signer.o(proofBytes)),
        )
        // The digest covers the canonical rendering of the receipt map. The returned decision must
        // echo this hex value as empirical_receipt_sha256.
        val receiptMap = receipt.jsonObjectToMap()
        val receiptBuilder = StringBuilder()
        AppUtils.appendCanonicalValue(receiptBuilder, receiptMap)
        val receiptSha256 = receiptBuilder.toString().toByteArray(Charsets.UTF_8).sha256Hex()
        val receiptId = receipt.getString("receipt_id")
        val witnessId = receipt.getString("witness_id")
        // The kill-switch labels here are "armed"/"off", whereas evidenceMap uses
        // "verified_active"/"optional_disabled". The decision check further down expects the
        // "armed"/"off" form.
        val protectionState = linkedMapOf(
            "schema" to "examplecorp.halo.protection_state.v1",
            "assignment_id" to assignmentId,
            "session_id" to sessionId,
            "session_config_sha256" to configSha256,
            "empirical_receipt_id" to receiptId,
            "empirical_receipt_sha256" to receiptSha256,
            "witness_id" to witnessId,
            "tunnel_authenticated" to protectedVerified,
            "route_ipv4_verified" to ipv4Verified,
            "route_ipv6_verified" to ipv6Verified,
            "dns_verified" to dnsVerified,
            "policy_verified" to protectedVerified,
            "egress_ipv4_verified" to ipv4Verified,
            "egress_ipv6_verified" to ipv6Verified,
            "leak_free_verified" to leakFreeVerified,
            "reconnect_verified" to reconnectVerified,
            "counters_advancing" to countersAdvancing,
            "kill_switch_state" to if (killSwitchRequired) "armed" else "off",
            "observed_at" to issuedAt.toString(),
        )
        // Set equality ignores order, so protectionState must hold exactly the names in
        // EmpiricalCodec.receiptFields, no more and no fewer.
        check(protectionState.keys == EmpiricalCodec.receiptFields) {
            "sdpn_android_protection_state_shape_invalid"
        }
        val payload = linkedMapOf<String, Any>(
            "schema" to "examplecorp.halo.protection_evidence.v2",
            "activation_id" to activationId,
            "device_id" to deviceId,
            "platform" to "android",
            "timestamp" to issuedAt.toString(),
            "nonce" to UUID.randomUUID().toString().replace("-", ""),
            "sequence" to sequenceCounter.nextSequence("protection_evidence"),
            "protection" to protectionState,
            "signed_session_config" to config.jsonObjectToMap(),
            "empirical_receipt" to receiptMap,
            "provider_proof" to providerProof,
        )
        // The bounds are captured around this post in the same way requestPhase does, and they
        // anchor the decision deadline below.
        val evidenceIssuedAt = Instant.now()
        val evidenceIssuedElapsed = SystemClock.elapsedRealtime()
        // The call yields the response together with a digest of the request. The decision must
        // echo that digest as evidence_request_sha256.
        val evidenceResult = client.postJsonWithDigest(endpoints.protectionPath, payload, vpnService)
        val response = evidenceResult.first
        val evidenceDigest = evidenceResult.second
        val evidenceAcceptedElapsed = SystemClock.elapsedRealtime()
        val requestBounds = HaloEmpiricalRequestBounds(
            evidenceIssuedAt,
            evidenceIssuedElapsed,
            evidenceAcceptedElapsed,
        )
        HaloEmpiricalRequestBounds.verifyNow(requestBounds)
        // Missing ok or accepted flags read as false and lead to rejection.
        require(
            response.optBoolean("ok") &&
                response.optBoolean("accepted") &&
                response.getString("deviceId") == deviceId,
        ) {
            "sdpn_android_protection_evidence_rejected"
        }
        val decision = response.getJSONObject("protectionDecision")
        val decisionVerified = deploymentVerifier.verifySignedMap(
            endpoints,
            decision,
            "examplecorp.halo.protection_decision.v1",
        )
        val sentSequence = payload.getValue("sequence") as Long
        // Both sides are compared as strings, so a numeric sequence parsed as Int or Long still
        // matches when its digits are equal.
        require(
            decisionVerified["evidence_sequence"]?.toString() == sentSequence.toString() &&
                decisionVerified["evidence_request_sha256"] == evidenceDigest,
        ) {
            "sdpn_android_protection_decision_request_mismatch"
        }
        val decisionIssuedAt = Instant.parse(decision.getString("issued_at"))
        val decisionExpiresAt = Instant.parse(decision.getString("expires_at"))
        // Converts the decision's signed lifetime into an elapsed-clock deadline. The deadline
        // must still lie ahead at the moment of the check below.
        val protectionDeadlineElapsedMs = requestBounds.deadlineMillis(
            decisionIssuedAt,
            decisionExpiresAt,
        )
        // protection_state must be "cloaked" and green_eligible must be exactly true. The
        // kill-switch state uses the same mapping as protectionState.
        require(
            decisionVerified["activation_id"] == activationId &&
                decisionVerified["device_id"] == deviceId &&
                decisionVerified["assignment_id"] == assignmentId &&
                decisionVerified["session_id"] == sessionId &&
                decisionVerified["session_config_sha256"] == configSha256 &&
                decisionVerified["empirical_receipt_id"] == receipt.getString("receipt_id") &&
                decisionVerified["empirical_receipt_sha256"] == receiptSha256 &&
                decisionVerified["protection_state"] == "cloaked" &&
                decisionVerified["kill_switch_state"] == (if (killSwitchRequired) "armed" else "off") &&
                decisionVerified["green_eligible"] == true &&
                protectionDeadlineElapsedMs > SystemClock.elapsedRealtime(),
        ) {
            "sdpn_android_protection_decision_invalid"
        }
        // The deadline and bounds are returned alongside the decision, so callers can keep timing
        // later checks on the elapsed clock.
        return ProtectionAcceptance(
            decision,
            protectionDeadlineElapsedMs,
            requestBounds,
        )
    }

    companion object {
        private val validPhases = setOf("baseline", "kill_switch", "reconnect")
        private val knownEvidenceKinds = setOf("witness", "node", "android")
        private val hexIdPattern = Regex("^[0-9a-f]{32}$")
        private val challengeKeys = setOf(
            "schema", "purpose", "signing_key_id", "node_key_id", "witness_key_id", "transaction_id",
            "network_epoch_id", "phase", "device_id", "tenant_id", "halo_id", "agent_node_id",
            "session_id", "selected_egress_node", "policy_binding_sha256", "challenge_id",
            "witness_id", "challenge_nonce", "issued_at", "window_started_at", "window_ends_at",
            "expires_at", "phase_sequence", "dns_probe_id", "dns_query_name", "dns_witness_hostname",
            "route_probe_ids", "route_probe_hostnames", "signature",
            "mac_provider_key_id",
        )
        private val receiptKeys = setOf(
            "schema", "purpose", "receipt_id", "signing_key_id", "node_key_id", "witness_key_id",
            "witness_scope", "transaction_id", "network_epoch_id", "device_id", "tenant_id",
            "halo_id", "agent_node_id", "selected_egress_node", "reconnect_session_id",
            "reconnect_session_config_sha256", "baseline_session_id", "baseline_session_config_sha256",
            "policy_binding_sha256", "phase_evidence_sha256", "absence_evidence_sources",
            "full_protection_verified", "evidence", "validated_at", "expires_at", "witness_id",
            "issued_at", "endpoint_platform", "provider_key_id", "public_egress_ipv4",
            "public_egress_ipv6", "limitations", "signature",
        )

        /**
         * Lowercase hex of a SHA-256 digest. The %02x format renders negative bytes as unsigned
         * values, so 32 digest bytes always give 64 characters.
         */
        fun ByteArray.sha256Hex(): String =
            MessageDigest.getInstance("SHA-256").digest(this).joinToString("") {
                "%02x".format(it)
            }

        /**
         * Blocks until 250 ms past the signed window end, mapped onto the elapsed clock. It runs
         * the request-bounds check both before and after the sleep.
         */
        fun awaitEmpiricalWindow(context: HaloEmpiricalPhaseContext) {
            val requestBounds = context.requestBounds
            requestBounds.verifyReceivedElapsed(SystemClock.elapsedRealtime())
            // Window end measured from the request's receive time, plus a 250 ms allowance.
            val command = context.command
            val signedIssuedAt = Instant.parse(command.getString("issued_at"))
            val signedWindowEndsAt = Instant.parse(command.getString("window_ends_at"))
            val windowEndsMs =
                Math.addExact(
                    requestBounds.receivedElapsedMs,
                    Duration.between(signedIssuedAt, signedWindowEndsAt).toMillis(),
                )
            // Example: receivedElapsedMs 200000 with a 50 s issue-to-end gap gives windowEndsMs
            // 250000. At elapsed 240000 the wait is 10250 ms.
            val waitMs = windowEndsMs - SystemClock.elapsedRealtime() + 250L
            if (waitMs > 0) {
                // A wait above 65 s is rejected without sleeping. Because of the 60 s window cap
                // in requestPhase, valid challenges stay under this limit unless the
                // issue-to-start gap is large.
                require(waitMs <= 65_000L) { "sdpn_android_empirical_window_invalid" }
                Thread.sleep(waitMs)
            }
            requestBounds.verifyReceivedElapsed(SystemClock.elapsedRealtime())
        }

        /**
         * Waits until 250 ms after the window start that requestPhase stored in the context, with
         * the same request-bounds check before the wait.
         */
        fun awaitProbeWindow(context: HaloEmpiricalPhaseContext) {
            context.requestBounds.verifyReceivedElapsed(SystemClock.elapsedRealtime())
            // Example: windowStartsMs 105000 at elapsed 104000 gives a 1250 ms wait. A start
            // already passed skips the sleep.
            val waitMs = context.windowStartsMs - SystemClock.elapsedRealtime() + 250L
            if (waitMs > 0) {
                // This cap is 15 s, much tighter than the 65 s cap in awaitEmpiricalWindow, so a
                // window opening more than about 15 s after receipt fails here.
                require(waitMs <= 15_000L) { "sdpn_android_empirical_window_invalid" }
                Thread.sleep(waitMs)
            }
            context.remainingWindowMs()
        }
    }

}
