/*
 * Builds the evidence map sent for a session, checks the receipt returned for it, and turns a
 * signed provider proof into a HaloRuntimeProof. parseProof demands exact key sets from the
 * constants here, fixed schema values, typed evidence, the pinned provider key, and a valid
 * signature over the canonical form of the signed map. It also requires a binding to the runtime
 * session, a higher sequence and a short validity window. Receipt digests and proof signatures
 * both use AppUtils.appendCanonicalValue, so the map's contents decide the bytes that are hashed
 * or checked. Every rejection in parseProof goes through fail(), which throws one fixed message.
 */
package app.protection

import androidx.lifecycle.t0_2
import json.JsonMaps
import org.json.JSONObject
import app.common.util.AppUtils
import java.security.GeneralSecurityException
import java.time.Instant
import java.util.Base64
import java.util.LinkedHashMap
import java.util.UUID

// Signature verification, parsing, and evidence building for runtime protection proofs.
object ProtectionProof {
    @JvmField
    val RUNTIME_FLAGS = listOf(
        "authority_valid",
        "provider_running",
        "control_session_authenticated",
        "adapter_active",
        "tunnel_established",
        "network_settings_current",
        "ipv4_route_enforced",
        "ipv6_route_enforced",
        "dns_policy_enforced",
        "bidirectional_traffic_observed",
    )
    /**
     * parseProof requires the evidence keys to equal this set exactly, so adding or removing a
     * name here changes which proofs are accepted.
     */
    val RUNTIME_EVIDENCE_KEYS = (RUNTIME_FLAGS + listOf(
        "fail_closed_policy_enforced",
        "network_epoch_id",
        "settings_generation",
        "kill_switch_state",
    )).toSet()
    /**
     * Matched exactly against the signed map's keys; a proof with any extra or missing field is
     * rejected.
     */
    val SIGNED_KEYS = setOf(
        "schema_version",
        "assurance_profile",
        "proof_id",
        "node_id",
        "session_id",
        "configuration_digest",
        "policy_revision",
        "sequence",
        "requested_mode",
        "observed_mode",
        "lifecycle_state",
        "tombstone_reason",
        "issued_at_epoch_milliseconds",
        "expires_at_epoch_milliseconds",
        "evidence",
        "runtime_evidence",
        "signature_algorithm",
        "key_identifier",
    )
    val ENVELOPE_KEYS = setOf(
        "schema",
        "provider_public_key_raw_b64url",
        "signed",
        "signature",
    )
    // Checks that the response accepts the sent evidence and echoes its sequence and digest.
    @JvmStatic
    fun verifyAcceptedReceipt(response: JSONObject, evidence: LinkedHashMap<String, Any?>): Boolean {
        val accepted = response.optBoolean("accepted") &&
            response.optString("evidenceBasis") == "runtime_enforced_v1"
        if (!accepted) return false
        val sequence = response.optLong("sequence", -1)
        // The sequence must be stored as a Long; buildEvidence stores the passed Long, while an
        // Int value would make this return false.
        val evidenceSequence = evidence["sequence"] as? Long ?: return false
        if (sequence != evidenceSequence) return false
        val digest = response.optString("requestSha256")
        // The receipt's requestSha256 must be the hex SHA-256 of the canonical serialization of
        // the same evidence map, including its nonce and timestamp.
        val canonical = StringBuilder().apply { AppUtils.appendCanonicalValue(this, evidence) }
            .toString().toByteArray(Charsets.UTF_8)
        return digest == EmpiricalCodec.sha256Hex(canonical)
    }

    @JvmStatic
    fun buildEvidence(activationId: String, deviceId: String, runtime: ValidatedSdpnRuntime,
        providerProof: Map<String, Any?>, sequence: Long, now: Instant,
    ): LinkedHashMap<String, Any?> {
        // Entries keep insertion order; the nonce is a random UUID with hyphens removed, giving 32
        // hex characters, and the timestamp is the ISO-8601 form of now.
        return linkedMapOf<String, Any?>(
            Pair("schema", "lightningflow.halo.protection_evidence.v3"),
            Pair("evidence_basis", "runtime_enforced_v1"),
            Pair("activation_id", activationId),
            Pair("device_id", deviceId),
            Pair("platform", "android"),
            Pair("timestamp", now.toString()),
            Pair("nonce", UUID.randomUUID().toString().replace("-", "")),
            Pair("sequence", sequence),
            Pair("assignment_id", runtime.assignmentId),
            Pair("session_id", runtime.sessionId),
            Pair("session_config_sha256", runtime.configSha256),
            Pair("signed_session_config", JsonMaps.toLinkedMap(runtime.config)),
            Pair("provider_proof", providerProof),
        )
    }

    /**
     * Only Int and Long count as integers; a Double, String or null yields null, which the callers
     * treat as invalid.
     */
    fun toLongOrNull(value: Any?): Long? = when (value) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    // Parses a protection proof from the provider, verifying its signature and claims.
    fun parseProof(map: LinkedHashMap<String, Any?>, activationId: UUID,
        runtime: ValidatedSdpnRuntime, pinnedPublicKey: ByteArray, sequence: Long,
        nowEpochMilliseconds: Long, elapsedRealtime: Long,
    ): HaloRuntimeProof {
        val signed = map["signed"] as? Map<String, Any?> ?: fail()
        val evidence = signed["runtime_evidence"] as? Map<String, Any?> ?: fail()
        // Exact equality of key sets rejects both missing and extra fields at all three levels.
        if (map.keys != ENVELOPE_KEYS || signed.keys != SIGNED_KEYS || evidence.keys != RUNTIME_EVIDENCE_KEYS) fail()
        if (map["schema"] != "lightningflow.halo.provider_protection_proof.v2" ||
            toLongOrNull(signed["schema_version"]) != 2L || signed["assurance_profile"] != "runtime_enforced_v1" ||
            signed["evidence"] != null || signed["tombstone_reason"] != null ||
            signed["requested_mode"] != "full" || signed["observed_mode"] != "full" ||
            signed["lifecycle_state"] != "active" ||
            signed["signature_algorithm"] != "ed25519") fail()
        val runtimeKeys = RUNTIME_FLAGS + "fail_closed_policy_enforced"
        val settingsGeneration = toLongOrNull(evidence["settings_generation"]) ?: fail()
        // Only the type is checked: a flag that is false still passes, as long as it is a Boolean.
        for (key in runtimeKeys) if (evidence[key] !is Boolean) fail()
        if (settingsGeneration < 0L || evidence["kill_switch_state"] !in
            setOf("armed", "blocking", "failed")) fail()
        // A missing or non-string epoch id fails the cast, which the Throwable catch also turns
        // into fail().
        try { UUID.fromString(evidence["network_epoch_id"] as String) } catch (_: Throwable) { fail() }
        if (signed["proof_id"] != activationId.toString()) fail()
        val keyBytes = try {
            Base64.getUrlDecoder().decode(map["provider_public_key_raw_b64url"] as String)
        } catch (_: Throwable) { null } ?: fail()
        // The embedded key must match the pinned key byte for byte, and key_identifier must be
        // built from the SHA-256 hex of that same key.
        if (!keyBytes.contentEquals(pinnedPublicKey) ||
            signed["key_identifier"] != "provider-ed25519-${EmpiricalCodec.sha256Hex(keyBytes)}") fail()
        val signatureValue = map["signature"] as? String ?: fail()
        if (!signatureValue.startsWith("ed25519:")) fail()
        val signatureBytes = try {
            Base64.getUrlDecoder().decode(signatureValue.removePrefix("ed25519:"))
        } catch (_: Throwable) { null } ?: fail()
        try {
            // When e_2 or f is non-empty, the signature's leading e_2 bytes are checked and
            // stripped, and f's bytes are appended to the canonical data before q is called;
            // otherwise q gets the signature and canonical data unchanged. Any
            // GeneralSecurityException in this block, including the prefix mismatch, becomes
            // fail().
            val verifier = t0_2(keyBytes, ByteArray(0), ByteArray(0))
            val canonical = StringBuilder().apply { AppUtils.appendCanonicalValue(this, signed) }
                .toString().toByteArray(Charsets.UTF_8)
            val messageSuffix = verifier.f as ByteArray
            val outputPrefix = verifier.e_2 as ByteArray
            if (outputPrefix.isNotEmpty() || messageSuffix.isNotEmpty()) {
                // The signature must begin with the verifier's output prefix.
                if (signatureBytes.size < outputPrefix.size ||
                    outputPrefix.indices.any { signatureBytes[it] != outputPrefix[it] }) {
                    throw GeneralSecurityException("Invalid signature (output prefix mismatch)")
                }
                val data = if (messageSuffix.isNotEmpty()) AppUtils.concatBytes(canonical, messageSuffix) else canonical
                verifier.q(signatureBytes.copyOfRange(outputPrefix.size, signatureBytes.size), data)
            } else {
                verifier.q(signatureBytes, canonical)
            }
        } catch (_: GeneralSecurityException) { fail() }
        // The proof must name this runtime's agent node, its session UUID, its configuration
        // digest re-encoded from hex to standard Base64, and the policy binding derived from its
        // config.
        if (signed["node_id"] != runtime.agentNodeId ||
            signed["session_id"] != EmpiricalCodec.sessionUuid(runtime.sessionId).toString() ||
            signed["configuration_digest"] !=
                Base64.getEncoder().encodeToString(EmpiricalCodec.hexToBytes(runtime.configSha256)) ||
            signed["policy_revision"] != EmpiricalCodec.derivePolicyBinding(runtime.config)) fail()
        val signedSequence = toLongOrNull(signed["sequence"]) ?: fail()
        val issued = toLongOrNull(signed["issued_at_epoch_milliseconds"]) ?: fail()
        val expires = toLongOrNull(signed["expires_at_epoch_milliseconds"]) ?: fail()
        // With sequence 7 and now 1000000, signed sequence 8 passes. Issued 1004000 is within 5000
        // ms ahead. Expires 1010000 gives a 6000 ms lifetime inside 1 to 15000 and lies after now,
        // so all checks pass.
        if (signedSequence <= sequence || expires - issued !in 1L..15000L ||
            issued > nowEpochMilliseconds + 5000 || expires <= nowEpochMilliseconds) fail()
        // Int evidence values are widened to Long, so numbers in the stored evidence have one
        // type.
        return HaloRuntimeProof(
            signed["key_identifier"] as String,
            signedSequence,
            expires,
            nowEpochMilliseconds,
            elapsedRealtime,
            HaloRuntimeEpoch(UUID.fromString(evidence["network_epoch_id"] as String), settingsGeneration),
            LinkedHashMap(evidence.mapValues { (_, value) -> if (value is Int) value.toLong() else value }),
            HaloElapsedRealtime.ELAPSED_REALTIME,
        )
    }
    fun fail(): Nothing = throw IllegalArgumentException("sdpn_android_runtime_proof_invalid")
}
