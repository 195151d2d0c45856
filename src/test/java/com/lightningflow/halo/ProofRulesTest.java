/*
 * Exercises the runtime-proof rules against a HaloVpnService that Robolectric builds but never
 * creates. The service signs proof envelopes with its runtimeProofState gate, and
 * ProtectionProof.parseProof must reject any envelope that is altered, late, replayed or checked
 * against another gate's key. The test also checks that a backend receipt matches the canonical
 * evidence bytes, the deadline arithmetic of HaloEmpiricalRequestBounds, the route-ack checks and
 * DNS query layout of EmpiricalRouteProbe, and the gate's attempt spacing and per-epoch cooldown.
 * The shared runtime is built once per test instance and carries the config hash and the
 * identifiers that parse and buildEvidence read.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.protection.EmpiricalCodec;
import app.protection.EmpiricalRouteProbe;
import app.protection.HaloEmpiricalRequestBounds;
import app.protection.HaloRuntimeEpoch;
import app.protection.HaloRuntimeGate;
import app.protection.HaloRuntimeObservations;
import app.protection.HaloRuntimeProof;
import app.protection.ProtectionProof;
import app.protection.ValidatedSdpnRuntime;

import backend.CanonicalJson;

import com.lightningflow.halo.vpn.HaloVpnService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The runtime proof's rules: the proof a reader accepts (good, tampered, expired, replayed), the
 * backend's receipt for the evidence, the runtime gate's timing, and the DNS probe's query.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofRulesTest {
    /**
     * A 64-character hex value, the length of a SHA-256 digest written in hex.
     */
    private static final String CONFIG_SHA256 = "ab".repeat(32);
    /**
     * get() returns the service without calling onCreate, so only its fields and the methods
     * called directly are used.
     */
    private final HaloVpnService service = Robolectric.buildService(HaloVpnService.class).get();

    /**
     * The expiry, an hour after construction, keeps the runtime from lapsing during a test.
     */
    private final ValidatedSdpnRuntime runtime = new ValidatedSdpnRuntime(null, new JSONObject(),
            config(), new JSONObject(), new JSONObject(), "assignment-1", "session-1", "tenant-1", "device-1",
            UUID.randomUUID().toString(), "node-1", "gw.test", 443, "cd".repeat(32), new ArrayList<>(List.of("10.64.0.1")),
            new ArrayList<>(List.of("0.0.0.0/0", "::/0")), true, CONFIG_SHA256, null, List.of(), null, false, null, true,
            System.currentTimeMillis() + 3_600_000L);

    private static JSONObject config() {
        try {
            // JSONObject.put declares the checked JSONException, which a static helper used in a
            // field initializer cannot pass on, so it is rethrown unchecked.
            return new JSONObject().put("signing_key_id", "deployment-key-1").put("config_version", 7);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aReaderAcceptsOnlyAnIntactFreshNewerProof() throws Exception {
        HaloRuntimeGate gate = service.runtimeProofState;
        long now = System.currentTimeMillis();

        // With lastSequence 0 and the current time, the first proof the service signs carries
        // sequence 1, so it counts as newer and fresh.
        HaloRuntimeProof good = parse(gate, sign(false), 0, now);
        assertEquals(1, good.sequence);
        assertEquals(gate.keyId, good.keyId);
        assertEquals(gate.currentEpoch(), good.runtimeEpoch);

        // A flag changed after signing, an expired proof, a replayed sequence.
        assertRejected(() -> parse(gate, sign(true), 1, now));
        assertRejected(() -> parse(gate, sign(false), 2, now + 20_000));
        // The fourth proof's sequence equals lastSequence 4, which counts as a replay.
        assertRejected(() -> parse(gate, sign(false), 4, now));
        // Signed by another instance's key: not the pinned one.
        assertRejected(() -> parse(new HaloRuntimeGate(), sign(false), 4, now));
    }

    @Test
    public void theReceiptMustAcceptTheEvidenceAsSent() throws Exception {
        // The sequence is fixed at 9 here so the receipt can echo it back.
        LinkedHashMap<String, Object> evidence = ProtectionProof.buildEvidence("activation-1", "device-1", runtime,
                sign(false), 9L, Instant.now());
        // The backend acknowledges the sequence and the SHA-256 of the canonical bytes it received.
        JSONObject receipt = new JSONObject().put("ok", true).put("accepted", true).put("evidenceBasis", "runtime_enforced_v1")
                .put("sequence", 9L).put("requestSha256", CanonicalJson.sha256Hex(CanonicalJson.bytes(evidence)));
        // The receipt binds itself to the evidence through requestSha256, the hash of
        // CanonicalJson's bytes, so any change to the evidence map changes the hash it is compared
        // with.
        assertTrue(ProtectionProof.verifyAcceptedReceipt(receipt, evidence));

        // Each variant is made from a reparsed copy of the receipt, so changing one field leaves
        // the original intact for the next check.
        assertFalse(ProtectionProof.verifyAcceptedReceipt(new JSONObject(receipt.toString()).put("sequence", 8L), evidence));
        assertFalse(ProtectionProof.verifyAcceptedReceipt(new JSONObject(receipt.toString()).put("accepted", false), evidence));
        assertFalse(ProtectionProof.verifyAcceptedReceipt(
                new JSONObject(receipt.toString()).put("evidenceBasis", "empirical_v1"), evidence));
        // Copying into a new LinkedHashMap keeps the key order, so only the nonce value differs
        // from what was hashed.
        LinkedHashMap<String, Object> tampered = new LinkedHashMap<>(evidence);
        tampered.put("nonce", "00");
        assertFalse(ProtectionProof.verifyAcceptedReceipt(receipt, tampered));

        // A decision whose expiry has passed gives no deadline.
        HaloEmpiricalRequestBounds bounds = new HaloEmpiricalRequestBounds(Instant.now(), 1_000L, 1_200L);
        // Worked numbers: with the end 30 s after the issue time, deadlineMillis returns 30,000
        // (1,000 + 29,000). With the end equal to the issue time, it throws.
        Instant issued = Instant.now();
        assertEquals(1_000L + 29_000L, bounds.deadlineMillis(issued, issued.plusSeconds(30)));
        assertThrows(IllegalArgumentException.class, () -> bounds.deadlineMillis(issued, issued));
    }

    @Test
    public void aRouteAckMustAnswerThisProbeInsideTheWindowFromARoutableSource() throws Exception {
        // Starting the window a second ago puts the ack's observed_at, which is now, inside its 6
        // s span, while start plus 7 s falls after it.
        Instant start = Instant.now().minusSeconds(1);
        JSONObject challenge = new JSONObject();
        // Every binding field gets a recognizable value, so the ack can copy the values back and
        // parseRouteAck can compare them.
        for (String field : EmpiricalRouteProbe.INSTANCE.getBindingField()) {
            challenge.put(field, field + "-1");
        }
        challenge.put("phase_sequence", 1).put("window_started_at", start.toString())
                .put("window_ends_at", start.plusSeconds(6).toString()).put("witness_id", "witness-1")
                .put("witness_key_id", "witness-key-1").put("signature", "ed25519:" + "A".repeat(86));
        // The challenge hash covers the challenge without its signature, and the ack's
        // challenge_sha256 is built from this same map.
        Map<String, Object> unsigned = CanonicalJson.toMap(challenge);
        unsigned.remove("signature");
        String probeId = "0f".repeat(16);
        // Builds a canonical ack envelope and then overrides one field. A key already in the
        // signed body is replaced there; any other key goes into the signature block.
        java.util.function.BiFunction<String, String, byte[]> ack = (field, value) -> {
            Map<String, Object> signed = new LinkedHashMap<>();
            for (String binding : EmpiricalRouteProbe.INSTANCE.getBindingField()) {
                signed.put(binding, challenge.opt(binding));
            }
            signed.put("challenge_sha256", CanonicalJson.sha256Hex(CanonicalJson.bytes(unsigned)));
            signed.put("family", "ipv4");
            signed.put("observed_at", Instant.now().toString());
            signed.put("probe_id", probeId);
            signed.put("purpose", "halo_sdpn_cloudflare_empirical_route_ack");
            signed.put("schema", "lightningflow.sdpn.cloudflare_empirical_route_ack.v3");
            signed.put("source_ip", "100.128.77.10");
            signed.put("witness_id", "witness-1");
            signed.put("witness_key_id", "witness-key-1");
            Map<String, Object> signature = new LinkedHashMap<>();
            signature.put("algorithm", "ed25519");
            signature.put("key_id", "witness-key-1");
            signature.put("value", "B".repeat(86));
            (signed.containsKey(field) ? signed : signature).put(field, value);
            return CanonicalJson.bytes(Map.of("signed", signed, "signature", signature));
        };
        // Overriding family with its own value leaves the ack unchanged and valid, and
        // parseRouteAck returns its accepted source address.
        assertEquals("100.128.77.10", EmpiricalRouteProbe.INSTANCE.parseRouteAck(ack.apply("family", "ipv4"), challenge, "ipv4", probeId));

        // Another probe's answer, one seen after the window, one under another algorithm, one from
        // an address the witness could not have seen.
        for (String[] fault : new String[][]{{"probe_id", "1e".repeat(16)}, {"observed_at", start.plusSeconds(7).toString()},
                {"algorithm", "hmac-sha256"}}) {
            // The probe, timing and algorithm faults all share one error code; only the source
            // address has its own code, checked below.
            assertEquals("sdpn_android_empirical_route_ack_binding_invalid", assertThrows(IllegalArgumentException.class,
                    () -> EmpiricalRouteProbe.INSTANCE.parseRouteAck(ack.apply(fault[0], fault[1]), challenge, "ipv4", probeId)).getMessage());
        }
        assertEquals("sdpn_android_empirical_route_source_invalid", assertThrows(IllegalArgumentException.class,
                () -> EmpiricalRouteProbe.INSTANCE.parseRouteAck(ack.apply("source_ip", "10.77.0.2"), challenge, "ipv4", probeId)).getMessage());
    }

    @Test
    public void theGateSpacesAttemptsAndHoldsACooldownPerEpoch() throws Exception {
        // A fresh gate is used rather than the service's, so no earlier attempt affects the
        // timings.
        HaloRuntimeGate gate = new HaloRuntimeGate();
        HaloRuntimeEpoch epoch = gate.currentEpoch();
        // Worked timings: after an attempt at 5,000 ms, the next attempt is allowed from 15,000
        // ms, which is 10 s of spacing. The epoch's cooldown covers 5,000 ms up to but not
        // including 20,000 ms, which is 15 s; a time before the attempt falls outside it.
        assertTrue(gate.allowsAttempt(0L));
        gate.markAttempt(epoch, 5_000L);
        assertFalse(gate.allowsAttempt(14_999L));
        assertTrue(gate.allowsAttempt(15_000L));
        assertTrue(gate.isWithinCooldown(epoch, 19_999L));
        assertFalse(gate.isWithinCooldown(epoch, 20_000L));
        assertFalse(gate.isWithinCooldown(epoch, 4_999L));

        // A new epoch (the network changed) ends the old one's cooldown and allows an attempt now.
        gate.rotateEpoch();
        // After rotation the old epoch reports no cooldown, and an attempt is allowed at once,
        // only 1 s after the last one.
        assertFalse(gate.isWithinCooldown(epoch, 6_000L));
        assertTrue(gate.allowsAttempt(6_000L));
        // Marking an attempt under the old, rotated epoch does not bring the spacing back for the
        // current epoch.
        gate.markAttempt(epoch, 6_000L);
        assertTrue(gate.allowsAttempt(6_000L));
    }

    @Test
    public void theDnsProbeAsksOneQuestionAndNeedsItsOwnAnswer() throws Exception {
        // The expected question is the name in DNS wire form: each label preceded by its length
        // and the name ended by a zero byte, followed by two bytes of type and two of class.
        byte[] query = EmpiricalRouteProbe.INSTANCE.buildDnsQuery(28, "p1.witness-2.example");
        byte[] question = {2, 'p', '1', 9, 'w', 'i', 't', 'n', 'e', 's', 's', '-', '2', 7, 'e', 'x', 'a', 'm', 'p', 'l', 'e', 0,
                0, 28, 0, 1};
        // The query's length is the 12-byte DNS header plus the question. The first two header
        // bytes are not compared.
        assertEquals(12 + question.length, query.length);
        // Recursion desired, one question, no other records.
        assertArrayEquals(new byte[] {1, 0, 0, 1, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOfRange(query, 2, 12));
        assertArrayEquals(question, java.util.Arrays.copyOfRange(query, 12, query.length));
        // A label with an underscore and an empty label between two dots are both rejected.
        assertThrows(IllegalArgumentException.class, () -> EmpiricalRouteProbe.INSTANCE.buildDnsQuery(1, "bad_label.example"));
        assertThrows(IllegalArgumentException.class, () -> EmpiricalRouteProbe.INSTANCE.buildDnsQuery(1, "a..example"));
    }

    private HaloRuntimeProof parse(HaloRuntimeGate pinned, LinkedHashMap<String, Object> envelope, long lastSequence, long now) {
        // The proof is checked against the pinned gate's publicKey, with the last accepted
        // sequence and the given time; the final 0 is the same in every case.
        return ProtectionProof.INSTANCE.parseProof(envelope, EmpiricalCodec.sessionUuid(runtime.haloId), runtime,
                pinned.publicKey, lastSequence, now, 0L);
    }

    private static void assertRejected(org.junit.function.ThrowingRunnable parse) {
        // All rejections share one message, so each rejected case differs from the good proof in
        // exactly one respect, which tells which rule fired.
        assertEquals("sdpn_android_runtime_proof_invalid", assertThrows(IllegalArgumentException.class, parse).getMessage());
    }

    /** A provider proof as the service signs it; tamper changes a flag after signing. */
    private LinkedHashMap<String, Object> sign(boolean tamper) {
        // The gate is read on each call, so the proof carries whatever epoch the service's gate
        // holds at that moment.
        HaloRuntimeGate gate = service.runtimeProofState;
        LinkedHashMap<String, Object> envelope = service.signProof(new HaloRuntimeObservations(true, true, true, true, true, true,
                true, true, true, true, true, true, gate.currentEpoch()), runtime);
        // Tampering edits the signed body in place after signing, so the signature no longer
        // matches it.
        if (tamper) {
            ((Map<String, Object>) ((Map<String, Object>) envelope.get("signed")).get("runtime_evidence")).put("ipv6_route_enforced", false);
        }
        return envelope;
    }
}
