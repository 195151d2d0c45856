/*
 * Checks the data the connect path parses and verifies, with each test building its own inputs.
 * The first signs in against a local backend and gateway through ApiClient, syncs, then tampers
 * with the returned runtime bundle to see which refusal SdpnSessionParser reports. The second
 * signs a transport assertion with a fresh Ed25519 key, through sign and sha256Hex over the app's
 * canonical JSON text, and changes one input at a time. The third feeds buffers built by header to
 * the frame-batch and TLS-pair parsers and checks their counts and failure codes. The last checks
 * equality by content.
 */
package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.common.util.AppUtils;
import app.emoji.HaloUtils;
import app.halo.ApiClient;
import app.halo.HaloSdpnSync;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;
import app.halo.ui.ProvenSession;
import app.protection.HaloSdpnControlRegistration;
import app.protection.SdpnOutput;
import app.protection.SdpnSessionParser;
import app.protection.TransportAssertionVerifier;
import app.protection.UnderlyingAddress;
import app.protection.ValidatedSdpnRuntime;

import androidx.emoji2.text.w_2;

import backend.HaloBackendStandIn;

import clock.AndroidPlatform;
import clock.Deployment;
import clock.DeploymentVerifier;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.lightningflow.halo.host.HaloHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GatewayStandIn;

/**
 * The rules the connect path rests on: the runtime bundle (SdpnSessionParser), the signed
 * transport assertion, and the engine's LFSO frame batches and LFTL TLS pairs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HaloHost.HostNetwork.class})
public class SessionRulesTest {
    // Only the bundle test sets these, so teardown checks for null.
    private HaloBackendStandIn backend;
    private GatewayStandIn gateway;

    @After
    public void stop() {
        if (gateway != null) {
            gateway.close();
        }
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void theRuntimeBundleIsTakenOnlyAsSigned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HaloHost.install();
        backend = AppRun.startBackend();
        gateway = new GatewayStandIn("gw1.sdpn.halo.test", "node-standin-1", backend::isSignedByDeployment);
        backend.setGateway(gateway.endpoint(), gateway.nodeId(), gateway.certificateSha256(),
                List.of(GatewayStandIn.DNS_IPV4, GatewayStandIn.DNS_IPV6), List.of(GatewayStandIn.PUBLIC_IPV4));
        ApiClient api = new ApiClient(new DeploymentVerifier(), new AndroidPlatform(app), app, () -> Boolean.TRUE);
        Deployment deployment = api.resolveDeployment(null);
        Session session = api.signInWithPassword(deployment, backend.reviewUsername(), backend.reviewPassword());
        // The entitlement is set after sign-in and before activate, lasting 30 days from now.
        backend.setEntitlement("review@vpn.example", HaloBackendStandIn.SUBSCRIPTION_PRODUCTS.get(0),
                Instant.now().plus(Duration.ofDays(30)));
        Activation activation = api.activate(session, deployment);
        HaloSdpnSync sync = ApiClient.syncWithoutInspection(api, deployment, activation, new ActivationStore(app),
                null, null, null, false, 8 | 16 | 32 | 64);

        // Parsing succeeds on the untouched bundle, so each refusal below comes from the single
        // change made just before it.
        ValidatedSdpnRuntime runtime = SdpnSessionParser.parseSession(api.config, deployment, activation, sync);
        assertEquals(gateway.nodeId(), runtime.agentNodeId);
        assertEquals(gateway.certificateSha256(), runtime.gatewayTlsSha256);
        assertEquals(List.of(GatewayStandIn.PUBLIC_IPV4), runtime.signedNodeAddresses);

        // A signed field changed after signing.
        JSONObject config = sync.runtimeBundle.getJSONObject("config");
        String sessionId = config.getString("session_id");
        config.put("session_id", sessionId + "x");
        assertRefused("halo_signed_envelope_signature_invalid", api, deployment, activation, sync);
        // Restored so the next refusal can come only from the credential's extra key.
        config.put("session_id", sessionId);
        // The credential's outer keys are not the set the bundle has.
        sync.runtimeBundle.getJSONObject("dataplaneCredential").put("extra", "1");
        assertRefused("sdpn_android_credential_shape_invalid", api, deployment, activation, sync);
    }

    @Test
    public void aTransportAssertionBindsTheConfigAndItsRelay() throws Exception {
        Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
        Instant now = Instant.now();
        // The config has a signature field. sha256Hex drops it before hashing, so the assertion
        // binds only the config's other fields.
        JSONObject config = new JSONObject().put("tenant_id", "t1").put("device_id", "d1").put("session_id", "s1")
                .put("agent_node_id", "n1").put("expires_at", now.plusSeconds(600).toString()).put("signature", "ignored");
        JSONObject relay = new JSONObject().put("advertised_endpoint", "relay.halo.test:443")
                .put("listener_profile", "default").put("expires_at", now.plusSeconds(300).toString());
        // Each identity field matches the config's, so a change to any of them, or to the config,
        // must break the binding.
        JSONObject signed = new JSONObject().put("schema", "lightningflow.sdpn.session_transport_assertion.v1")
                .put("purpose", "halo_sdpn_session_transport").put("signing_key_id", "k1")
                .put("session_config_sha256", sha256Hex(config)).put("tenant_id", "t1").put("device_id", "d1")
                .put("session_id", "s1").put("agent_node_id", "n1").put("selected_region_id", JSONObject.NULL)
                .put("primary_transport", "lf-sdpn-tls").put("issued_at", now.toString())
                .put("expires_at", now.plusSeconds(300).toString()).put("relay_fallback", relay);
        // sign copies signed through its text at this moment, so later edits to relay do not reach
        // this assertion.
        JSONObject assertion = sign(signed, keys);

        // The relay expires at 300 s, the same moment as the assertion, and that is accepted. Only
        // outliving the assertion is refused below.
        w_2 verified = TransportAssertionVerifier.verifyTransportAssertion(assertion, config, "k1", keys.getPublicKey(), "lf-sdpn-tls", now);
        assertEquals("relay.halo.test:443", verified.e);
        // Another transport, another key id or key, or a config it was not made for.
        assertInvalid(() -> TransportAssertionVerifier.verifyTransportAssertion(assertion, config, "k1", keys.getPublicKey(), "cloudflare_websocket", now));
        // The envelope always names k1, so expecting k2 is a key-id mismatch.
        assertInvalid(() -> TransportAssertionVerifier.verifyTransportAssertion(assertion, config, "k2", keys.getPublicKey(), "lf-sdpn-tls", now));
        assertInvalid(() -> TransportAssertionVerifier.verifyTransportAssertion(assertion, config, "k1",
                Ed25519Sign.KeyPair.newKeyPair().getPublicKey(), "lf-sdpn-tls", now));
        // A copy made through toString, so config itself stays unchanged for the later checks.
        JSONObject other = new JSONObject(config.toString()).put("session_id", "s2");
        assertInvalid(() -> TransportAssertionVerifier.verifyTransportAssertion(assertion, other, "k1", keys.getPublicKey(), "lf-sdpn-tls", now));
        // A relay may not outlive the assertion.
        relay.put("expires_at", now.plusSeconds(900).toString());
        JSONObject longRelay = sign(signed, keys);
        assertInvalid(() -> TransportAssertionVerifier.verifyTransportAssertion(longRelay, config, "k1", keys.getPublicKey(), "lf-sdpn-tls", now));
    }

    @Test
    public void frameBatchesAndTlsPairsAreReadExactly() {
        // Counts 1 and 2 mean one transport write and two tunnel packets. Each frame is a 4-byte
        // length and then its bytes, and 4+2, 4+1 and 4+1 fill the 16-byte body exactly.
        SdpnOutput batch = HaloUtils.parseFrameBatch(header(0x4C46534F, 1, 2, 16).putInt(2).put(new byte[]{1, 2})
                .putInt(1).put((byte) 3).putInt(1).put((byte) 4).array());
        assertEquals(1, batch.transportWrites.size());
        assertEquals(2, batch.tunnelPackets.size());
        // The TLS-pair magic used below is refused by the batch parser.
        assertEquals("sdpn_android_frame_batch_magic_invalid", failure(() -> HaloUtils.parseFrameBatch(header(0x4C46544C, 0, 0, 0).array())));
        // A single frame of length 0 is refused.
        assertEquals("sdpn_android_frame_length_invalid", failure(() -> HaloUtils.parseFrameBatch(header(0x4C46534F, 1, 0, 4).putInt(0).array())));
        // No frames are counted, yet four bytes follow the header.
        assertEquals("sdpn_android_frame_batch_trailing_data", failure(() -> HaloUtils.parseFrameBatch(header(0x4C46534F, 0, 0, 4).putInt(7).array())));
        // A count of 1025 is refused before any frame is read, because the buffer has no body at
        // all.
        assertEquals("sdpn_android_frame_count_invalid", failure(() -> HaloUtils.parseFrameBatch(header(0x4C46534F, 1025, 0, 0).array())));

        // Counts 1 and 2 are the plaintext and ciphertext lengths, and the 3 body bytes hold them
        // back to back.
        app.protection.PinnedTlsOutput pair = HaloUtils.parseTlsPair(header(0x4C46544C, 1, 2, 3).put((byte) 5).put(new byte[]{6, 7}).array());
        assertEquals(1, pair.plaintext.length);
        assertEquals(2, pair.ciphertext.length);
        // Declared lengths 2 + 1 need 3 body bytes, but only 2 follow.
        assertEquals("sdpn_android_tls_pair_length_invalid", failure(() -> HaloUtils.parseTlsPair(header(0x4C46544C, 2, 1, 2).put((byte) 5).put((byte) 6).array())));
        // Eight bytes, fewer than the 16-byte header.
        assertEquals("sdpn_android_tls_pair_truncated", failure(() -> HaloUtils.parseTlsPair(new byte[8])));
    }

    private static void assertRefused(String code, ApiClient api, Deployment deployment, Activation activation, HaloSdpnSync sync) {
        assertEquals(code, failure(() -> SdpnSessionParser.parseSession(api.config, deployment, activation, sync)));
    }

    private static void assertInvalid(org.junit.function.ThrowingRunnable call) {
        // Every mismatch yields this one code, so the exception type and this code are all that
        // can be asserted.
        assertEquals("sdpn_android_transport_assertion_invalid", assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    private static String failure(org.junit.function.ThrowingRunnable call) {
        // RuntimeException also catches IllegalArgumentException and other unchecked failures, so
        // only the message code tells the cases apart.
        return assertThrows(RuntimeException.class, call).getMessage();
    }

    /** A 16-byte LFSO/LFTL header (magic, version 1, reserved 0, two counts) and room for the body. */
    private static ByteBuffer header(int magic, int first, int second, int bodyLength) {
        // The position ends after the header. array() returns the whole backing array, so any body
        // bytes not written later stay zero.
        return ByteBuffer.allocate(16 + bodyLength).putInt(magic).putShort((short) 1).putShort((short) 0)
                .putInt(first).putInt(second);
    }

    private static JSONObject sign(JSONObject signed, Ed25519Sign.KeyPair keys) throws Exception {
        StringBuilder canonical = new StringBuilder();
        // The signature covers the canonical text of signed built by appendCanonicalValue, not its
        // toString form.
        AppUtils.appendCanonicalValue(canonical, app.halo.common.HaloSupportUtils.jsonObjectToMap(signed));
        byte[] signature = new Ed25519Sign(keys.getPrivateKey()).sign(canonical.toString().getBytes(StandardCharsets.UTF_8));
        // The signature is base64url without padding, and the envelope names key id k1 whichever
        // key signed it.
        return new JSONObject().put("signed", new JSONObject(signed.toString())).put("signature", new JSONObject()
                .put("algorithm", "ed25519").put("key_id", "k1")
                .put("value", Base64.getUrlEncoder().withoutPadding().encodeToString(signature)));
    }

    private static String sha256Hex(JSONObject config) throws Exception {
        // Copied into a new map, so removing signature leaves the config untouched.
        java.util.LinkedHashMap<String, Object> unsigned = new java.util.LinkedHashMap<>(app.halo.common.HaloSupportUtils.jsonObjectToMap(config));
        unsigned.remove("signature");
        StringBuilder canonical = new StringBuilder();
        AppUtils.appendCanonicalValue(canonical, unsigned);
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void sessionValuesCompareAndHashByContent() throws Exception {
        // A proven session with no timestamp yet, and an address with no network, can be hashed.
        assertTrue(new HashSet<>(List.of(new ProvenSession("session-1", null))).contains(new ProvenSession("session-1", null)));
        InetAddress gateway = InetAddress.getByName("10.64.0.1");
        assertTrue(new HashSet<>(List.of(new UnderlyingAddress(null, gateway))).contains(new UnderlyingAddress(null, gateway)));
        // Two registrations from the same settings, each with its own copy of the engine parameters.
        assertEquals(registration(new byte[] {1, 2, 3}), registration(new byte[] {1, 2, 3}));
    }

    private static HaloSdpnControlRegistration registration(byte[] engineParameters) {
        return new HaloSdpnControlRegistration("gw.test", "ab".repeat(32), "MIIB", "10.64.0.2", "10.64.0.1", "fd00::2", "fd00::1",
                new ArrayList<>(List.of("10.64.0.1")), engineParameters, new InetSocketAddress("10.64.0.1", 443), List.of(), false);
    }
}
