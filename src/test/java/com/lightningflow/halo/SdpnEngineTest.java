package com.lightningflow.halo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.emoji.HaloUtils;
import app.protection.PacketSession;
import app.protection.PinnedTlsOutput;
import app.protection.SdpnCounters;
import app.protection.SdpnOutput;
import app.protection.SdpnSession;

import com.lightningflow.halo.sdpn.HaloSdpnNative;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GatewayStandIn;
import standin.IpPackets;

/**
 * The native engine stand-in against the gateway stand-in, through the app's own framing code:
 * pinned TLS (the LFTL pairs HaloUtils.parseTlsPair reads), the gateway's control answer, the
 * dataplane handshake in PacketSession and packets in LFSO batches (HaloUtils.parseFrameBatch).
 */
@RunWith(RobolectricTestRunner.class)
public class SdpnEngineTest {
    private static final String HOST = "gw1.sdpn.halo.test";
    private GatewayStandIn gateway;
    private final byte[] token = new byte[32];

    @Before
    public void startGateway() throws Exception {
        // Documents count as deployment-signed when they carry this test's mark.
        gateway = new GatewayStandIn(HOST, "node-1", document -> "signed-by-test".equals(document.optString("signature")));
        Arrays.fill(token, (byte) 7);
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    @Test
    public void aWrongPinEndsTheHandshake() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", gateway.port())) {
            SdpnSession tls = tls(HOST, "00".repeat(32), null);
            write(socket, HaloSdpnNative.INSTANCE.tlsStart(tls.requireOpenHandle()));
            while (true) {
                PinnedTlsOutput out = tls.receiveCiphertext(read(socket));
                write(socket, out.ciphertext);
            }
        } catch (IllegalStateException expected) {
            assertEquals("sdpn_native_tls_pin_mismatch", expected.getMessage());
        }
    }

    @Test
    public void theGatewayRefusesAnUnsignedConfig() throws Exception {
        JSONObject hello = hello(token);
        hello.getJSONObject("signed_session_config").put("signature", "forged");
        JSONObject answer = control(hello);
        assertFalse(answer.getBoolean("ok"));
        assertEquals("sdpn_gateway_signature_invalid", answer.getString("reason"));
    }

    @Test
    public void packetsCrossTheTunnelBothWays() throws Exception {
        JSONObject ready = control(hello(token));
        assertTrue(ready.getBoolean("ok"));
        assertTrue(ready.isNull("reason"));
        JSONObject dataplane = ready.getJSONObject("dataplane");
        assertEquals(gateway.certificateSha256(), dataplane.getString("sstp_certificate_sha256"));
        assertEquals("s1", dataplane.getString("username"));

        Socket socket = new Socket("127.0.0.1", gateway.port());
        socket.setSoTimeout(5000);
        PacketSession session = new PacketSession(socket, tls(dataplane.getString("server_address"),
                dataplane.getString("sstp_certificate_sha256"), dataplane.getString("sstp_certificate_der_b64")),
                client(dataplane, token));
        PacketSession.handshake(session);
        assertEquals(6, HaloSdpnNative.INSTANCE.clientState(session.clientHandle.requireOpenHandle()));

        byte[] echo = IpPackets.build(InetAddress.getByName(dataplane.getString("client_ip")),
                InetAddress.getByName(GatewayStandIn.GATEWAY_IPV4), IpPackets.ICMP, new byte[]{8, 0, 0, 0, 0, 1, 0, 1, 'h', 'i'});
        session.dispatchResult(HaloUtils.parseFrameBatch(HaloSdpnNative.INSTANCE.clientSendTunnel(
                session.clientHandle.requireOpenHandle(), echo)), true, null);
        byte[] reply = null;
        while (reply == null) {
            PinnedTlsOutput in = session.tlsHandle.receiveCiphertext(session.readSocketPacket());
            session.writeSocket(in.ciphertext);
            if (in.plaintext.length > 0) {
                SdpnOutput output = session.clientHandle.receiveTransport(in.plaintext);
                reply = output.tunnelPackets.isEmpty() ? null : (byte[]) output.tunnelPackets.get(0);
            }
        }
        IpPackets.Parsed parsed = IpPackets.parse(reply);
        assertEquals(IpPackets.ICMP, parsed.protocol);
        assertEquals(0, parsed.payload[0]);
        assertTrue(PacketSession.isValidIpPacket(reply, reply.length));

        SdpnCounters counters = session.nextTunnelPacket();
        assertEquals(1L, counters.tunnelTxPackets);
        assertEquals(1L, counters.tunnelRxPackets);
        assertEquals(echo.length, counters.tunnelTxBytes);
        assertTrue(counters.transportRxBytes > 0 && counters.transportTxBytes > 0);
        session.close();
        assertEquals(1L, gateway.packetsFromClients.get());
    }

    @Test
    public void aWrongTokenIsNotAdmitted() throws Exception {
        JSONObject dataplane = control(hello(token)).getJSONObject("dataplane");
        Socket socket = new Socket("127.0.0.1", gateway.port());
        socket.setSoTimeout(5000);
        byte[] otherToken = new byte[32];
        PacketSession session = new PacketSession(socket, tls(HOST, dataplane.getString("sstp_certificate_sha256"), null),
                client(dataplane, otherToken));
        try {
            PacketSession.handshake(session);
            fail("admitted with the wrong token");
        } catch (IllegalStateException expected) {
            assertEquals("sdpn_gateway_admission_invalid", expected.getMessage());
        } finally {
            session.close();
        }
    }

    private JSONObject control(JSONObject hello) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", gateway.port())) {
            SdpnSession tls = tls(HOST, gateway.certificateSha256(), null);
            write(socket, HaloSdpnNative.INSTANCE.tlsStart(tls.requireOpenHandle()));
            while (HaloSdpnNative.INSTANCE.tlsState(tls.requireOpenHandle()) != 2) {
                PinnedTlsOutput out = tls.receiveCiphertext(read(socket));
                assertEquals(0, out.plaintext.length);
                write(socket, out.ciphertext);
            }
            write(socket, tls.sendPlaintext((hello + "\n").getBytes(StandardCharsets.UTF_8)));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            while (!line.toString(StandardCharsets.UTF_8).endsWith("\n")) {
                PinnedTlsOutput out = tls.receiveCiphertext(read(socket));
                write(socket, out.ciphertext);
                line.write(out.plaintext);
            }
            write(socket, HaloSdpnNative.INSTANCE.tlsBeginClose(tls.requireOpenHandle()));
            tls.close();
            return new JSONObject(line.toString(StandardCharsets.UTF_8).trim());
        }
    }

    private JSONObject hello(byte[] secret) throws Exception {
        String expires = Instant.now().plusSeconds(600).toString();
        JSONObject config = new JSONObject().put("session_id", "s1").put("tenant_id", "t1").put("device_id", "d1")
                .put("halo_id", "h1").put("agent_node_id", "node-1").put("selected_egress_node", "node-1")
                .put("key_material_ref", "cred-1").put("issued_at", Instant.now().toString()).put("expires_at", expires)
                .put("dns_servers", gateway.dnsServers()).put("signature", "signed-by-test");
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(secret)) {
            hash.append(String.format("%02x", b & 0xff));
        }
        JSONObject envelope = new JSONObject().put("purpose", "halo_sdpn_dataplane_admission").put("session_id", "s1")
                .put("credential_id", "cred-1").put("agent_node_id", "node-1").put("token_sha256", hash.toString())
                .put("expires_at", expires).put("signature", "signed-by-test");
        return new JSONObject().put("schema", "lightningflow.sdpn.endpoint_session.v1").put("type", "sdpn_endpoint_hello")
                .put("session_id", "s1").put("tenant_id", "t1").put("device_id", "d1").put("halo_id", "h1")
                .put("agent_node_id", "node-1").put("key_material_ref", "cred-1").put("signed_session_config", config)
                .put("session_credential", new JSONObject().put("envelope", envelope)
                        .put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(secret)));
    }

    private static SdpnSession tls(String host, String pin, String der) throws Exception {
        JSONObject config = new JSONObject().put("server_host", host).put("certificate_sha256", pin);
        if (der != null) {
            config.put("certificate_der_b64", der);
        }
        SdpnSession session = new SdpnSession(0);
        session.nativeHandle = HaloSdpnNative.INSTANCE.tlsCreate(config.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(session.nativeHandle > 0);
        return session;
    }

    private static SdpnSession client(JSONObject dataplane, byte[] secret) throws Exception {
        JSONObject parameters = new JSONObject().put("session_id", "s1").put("credential_id", "cred-1")
                .put("client_ipv4", dataplane.getString("client_ip")).put("client_ipv6", dataplane.getString("client_ipv6"))
                .put("ppp_magic", 0x1234abcdL)
                .put("credential_token_b64url", Base64.getUrlEncoder().withoutPadding().encodeToString(secret))
                .put("admission_challenge_b64url", dataplane.getJSONObject("admission").getString("challenge"));
        SdpnSession session = new SdpnSession(1);
        session.nativeHandle = HaloSdpnNative.INSTANCE.clientCreate(parameters.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(session.nativeHandle > 0);
        return session;
    }

    private static byte[] read(Socket socket) throws Exception {
        byte[] buffer = new byte[65536];
        int count = socket.getInputStream().read(buffer);
        if (count <= 0) {
            throw new IllegalStateException("closed");
        }
        return Arrays.copyOf(buffer, count);
    }

    private static void write(Socket socket, byte[] bytes) throws Exception {
        if (bytes.length > 0) {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        }
    }
}
