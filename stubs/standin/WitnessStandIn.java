// Stand-in: the empirical validation witness on the internet, whose route endpoint answers each probe of a challenge with a signed route acknowledgement.
package standin;

import backend.CanonicalJson;

import com.google.crypto.tink.subtle.Ed25519Sign;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A TLS server on 127.0.0.1 for the witness's host name, with a certificate it makes at start
 * (trusted as a public CA's would be) and an Ed25519 key pair of its own. The backend hands it
 * each challenge before the device gets it (expect); GET /v3/route/{probe_id} for one of the
 * challenge's route probes answers with the acknowledgement the device checks; a DNS query for a
 * name under its host name reaches it from the tunnel's resolver (query). It remembers which probes
 * reached it (answered), which the backend reads when it finalizes a phase.
 * The source address it reports for a family is the public address the gateway's NAT gives the
 * tunnel's traffic (given at start): on this machine every connection comes from loopback.
 */
public final class WitnessStandIn implements AutoCloseable {
    public final String hostName;
    public final String witnessId;
    public final String keyId;
    private final String egressIpv4;
    private final String egressIpv6;
    private final Ed25519Sign signer;
    private final ServerSocket server;
    private final Map<String, Map<String, Object>> challengesByProbe = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet();

    public WitnessStandIn(String hostName, String egressIpv4, String egressIpv6) throws Exception {
        this.hostName = hostName;
        this.egressIpv4 = egressIpv4;
        this.egressIpv6 = egressIpv6;
        Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
        this.signer = new Ed25519Sign(keys.getPrivateKey());
        this.keyId = "witness-ed25519-" + CanonicalJson.sha256Hex(keys.getPublicKey()).substring(0, 16);
        this.witnessId = "witness-" + CanonicalJson.sha256Hex(hostName).substring(0, 12);
        SelfSignedCertificate certificate = new SelfSignedCertificate(hostName);
        StandInTrust.trust(certificate.certificate);
        this.server = certificate.serverContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread serving = new Thread(() -> serve(socket), "witness-standin");
                    serving.setDaemon(true);
                    serving.start();
                } catch (Exception closed) {
                    return;
                }
            }
        }, "witness-standin-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The backend names a challenge (its unsigned fields and signature) before handing it out. */
    @SuppressWarnings("unchecked")
    public void expect(Map<String, Object> challenge) {
        for (Object probeId : ((Map<String, Object>) challenge.get("route_probe_ids")).values()) {
            challengesByProbe.put((String) probeId, challenge);
        }
    }

    /**
     * A DNS query the tunnel's resolver passed on: the witness is the name server of its own host
     * name, so a name under it marks that DNS probe (its first label) as seen.
     */
    public void query(byte[] message) {
        StringBuilder name = new StringBuilder();
        for (int offset = 12; offset < message.length && message[offset] > 0 && offset + 1 + message[offset] <= message.length;
                offset += message[offset] + 1) {
            name.append(name.length() > 0 ? "." : "").append(new String(message, offset + 1, message[offset], StandardCharsets.US_ASCII));
        }
        String suffix = "." + hostName;
        if (name.toString().endsWith(suffix)) {
            answered.add(name.substring(0, name.length() - suffix.length()));
        }
    }

    /** Whether a route or DNS probe of this id reached the witness. */
    public boolean answered(String probeId) {
        return answered.contains(probeId);
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            String[] requestLine = in.readLine().split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // Headers are not needed.
            }
            String probeId = requestLine[1].startsWith("/v3/route/") ? requestLine[1].substring(10) : "";
            Map<String, Object> challenge = challengesByProbe.get(probeId);
            byte[] body;
            String status;
            if (!"GET".equals(requestLine[0]) || challenge == null) {
                status = "404 Not Found";
                body = "{\"error\":\"witness_probe_unknown\"}".getBytes(StandardCharsets.UTF_8);
            } else {
                String family = probeId.equals(((Map<String, Object>) challenge.get("route_probe_ids")).get("ipv4")) ? "ipv4" : "ipv6";
                Map<String, Object> unsigned = new LinkedHashMap<>(challenge);
                unsigned.remove("signature");
                Map<String, Object> signed = new LinkedHashMap<>();
                for (String field : new String[]{"agent_node_id", "challenge_id", "device_id", "halo_id", "network_epoch_id", "phase",
                        "phase_sequence", "policy_binding_sha256", "selected_egress_node", "session_id", "tenant_id", "transaction_id",
                        "window_ends_at", "window_started_at"}) {
                    signed.put(field, challenge.get(field));
                }
                signed.put("challenge_sha256", CanonicalJson.sha256Hex(CanonicalJson.bytes(unsigned)));
                signed.put("family", family);
                signed.put("observed_at", Instant.now().toString());
                signed.put("probe_id", probeId);
                signed.put("purpose", "halo_sdpn_cloudflare_empirical_route_ack");
                signed.put("schema", "lightningflow.sdpn.cloudflare_empirical_route_ack.v3");
                signed.put("source_ip", family.equals("ipv4") ? egressIpv4 : egressIpv6);
                signed.put("witness_id", witnessId);
                signed.put("witness_key_id", keyId);
                Map<String, Object> signature = new LinkedHashMap<>();
                signature.put("algorithm", "ed25519");
                signature.put("key_id", keyId);
                signature.put("value", Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign(CanonicalJson.bytes(signed))));
                Map<String, Object> ack = new LinkedHashMap<>();
                ack.put("signed", signed);
                ack.put("signature", signature);
                body = CanonicalJson.bytes(ack);
                status = "200 OK";
                answered.add(probeId);
            }
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception dropped) {
            // The client went away.
        }
    }
}
