// Stand-in: the WebSocket relay in front of a gateway node (wss://<host>/v1/relay): a TLS WebSocket server on 127.0.0.1 that admits signed one-use relay tickets and carries the bytes to the gateway stand-in.
package standin;

import backend.CanonicalJson;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.InvalidFrameException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * The relay serves one host name with a certificate it makes at start (trust it with
 * {@link #installTrust()}; reach it at {@link #address()}, where the host maps the relay's host name
 * and port 443). An upgrade to /v1/relay must carry {@code Authorization: HaloRelay <token>}, the
 * base64url canonical JSON {@code {"kind":"endpoint","ticket":{"signed","signature"}}} the backend
 * signed (Ed25519 over the canonical signed object with its key): unexpired, for this host, for a
 * known listener role and not used before. An admitted connection is joined to a TCP connection
 * to the gateway, announced with a ready frame, and carried in the relay's frames
 * ([type u8][length u32 BE][body]: 1 data, 2 credit, 3 ready, 4 end of data) under an eight-frame
 * window each way; slots are granted back four at a time.
 */
public final class RelayStandIn implements AutoCloseable {
    private static final int DATA = 1;
    private static final int CREDIT = 2;
    private static final int READY = 3;
    private static final int END = 4;
    private static final int WINDOW = 8;
    private static final int MAX_DATA = 32768;

    private final String hostName;
    private final byte[] ticketKey;
    private final String ticketKeyId;
    private final InetSocketAddress gateway;
    private final SelfSignedCertificate certificate;
    private final Server server;
    private final Set<String> usedTickets = ConcurrentHashMap.newKeySet();
    /** Connections admitted and tickets refused so far. */
    public final AtomicInteger admitted = new AtomicInteger();
    public final AtomicInteger refused = new AtomicInteger();
    /** Client frames that came unmasked (each fails its connection). */
    public final AtomicInteger unmaskedFrames = new AtomicInteger();

    /**
     * @param hostName the relay's host name (its certificate names it; tickets must advertise hostName:443)
     * @param ticketKey the backend's raw Ed25519 public key that signs relay tickets
     * @param ticketKeyId the key id tickets must name
     * @param gateway where the gateway stand-in listens
     */
    public RelayStandIn(String hostName, byte[] ticketKey, String ticketKeyId, InetSocketAddress gateway) throws Exception {
        this.hostName = hostName;
        this.ticketKey = ticketKey.clone();
        this.ticketKeyId = ticketKeyId;
        this.gateway = gateway;
        this.certificate = new SelfSignedCertificate(hostName);
        this.server = new Server(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(certificate.serverContext()));
        server.setReuseAddr(true);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("relay stand-in did not start");
        }
    }

    public String hostName() {
        return hostName;
    }

    /** The loopback address the relay listens on. */
    public InetSocketAddress address() {
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getPort());
    }

    public X509Certificate certificate() {
        return certificate.certificate;
    }

    /** Makes the relay's certificate trusted by the platform's default trust. */
    public void installTrust() throws Exception {
        StandInTrust.trust(certificate.certificate);
    }

    @Override
    public void close() {
        try {
            server.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Checks the upgrade's ticket; returns the listener role it admits, or throws. */
    private String admit(ClientHandshake request) throws InvalidDataException {
        try {
            if (!"/v1/relay".equals(request.getResourceDescriptor())) {
                throw new IllegalArgumentException("path");
            }
            String authorization = request.getFieldValue("Authorization");
            if (!authorization.startsWith("HaloRelay ")) {
                throw new IllegalArgumentException("scheme");
            }
            byte[] token = Base64.getUrlDecoder().decode(authorization.substring("HaloRelay ".length()));
            JSONObject envelope = new JSONObject(new String(token, StandardCharsets.UTF_8));
            JSONObject ticket = envelope.getJSONObject("ticket");
            JSONObject signed = ticket.getJSONObject("signed");
            JSONObject signature = ticket.getJSONObject("signature");
            if (!"endpoint".equals(envelope.getString("kind"))
                    || !"ed25519".equals(signature.getString("algorithm"))
                    || !ticketKeyId.equals(signature.getString("key_id"))
                    || !ticketKeyId.equals(signed.getString("signing_key_id"))) {
                throw new IllegalArgumentException("shape");
            }
            byte[] value = Base64.getUrlDecoder().decode(signature.getString("value"));
            new Ed25519Verify(ticketKey).verify(value, CanonicalJson.bytes(CanonicalJson.toMap(signed)));
            Instant now = Instant.now();
            String role = signed.getString("listener_role");
            if (!"lightningflow.sdpn.cloudflare_relay_endpoint_ticket.v1".equals(signed.getString("schema"))
                    || !"halo_sdpn_cloudflare_relay_endpoint_open".equals(signed.getString("purpose"))
                    || !(hostName + ":443").equals(signed.getString("advertised_endpoint"))
                    || !("gateway_control".equals(role) || "sstp_packet".equals(role))
                    || signed.getInt("max_uses") != 1
                    || Instant.parse(signed.getString("issued_at")).isAfter(now.plusSeconds(5))
                    || !Instant.parse(signed.getString("expires_at")).isAfter(now)
                    || !usedTickets.add(signed.getString("ticket_id"))) {
                throw new IllegalArgumentException("binding");
            }
            return role;
        } catch (Exception e) {
            refused.incrementAndGet();
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "relay ticket refused: " + e.getMessage());
        }
    }

    private static ByteBuffer frame(int type, byte[] body, int length) {
        ByteBuffer buffer = ByteBuffer.allocate(5 + length);
        buffer.put((byte) type).putInt(length).put(body, 0, length);
        buffer.flip();
        return buffer;
    }

    /** One carried connection: the gateway socket and both directions' window counts. */
    private final class Link {
        final WebSocket client;
        final Socket gatewaySocket;
        final Object lock = new Object();
        int sendCredits = WINDOW;
        int clientOutstanding;
        int consumed;
        boolean closed;

        Link(WebSocket client, Socket gatewaySocket) {
            this.client = client;
            this.gatewaySocket = gatewaySocket;
        }

        /** Gateway to client: data frames while the client has window, then end of data. */
        void pump() {
            byte[] buffer = new byte[MAX_DATA];
            try {
                InputStream in = gatewaySocket.getInputStream();
                while (true) {
                    int read = in.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    synchronized (lock) {
                        while (sendCredits == 0 && !closed) {
                            lock.wait(1000);
                        }
                        if (closed) {
                            return;
                        }
                        sendCredits--;
                    }
                    client.send(frame(DATA, buffer, read));
                }
                client.send(frame(END, new byte[0], 0));
                Thread.sleep(500);
                client.close(CloseFrame.NORMAL, "gateway closed");
            } catch (Exception e) {
                client.close(CloseFrame.GOING_AWAY, "gateway failed");
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }

        /** Client to gateway. */
        void receive(ByteBuffer message) throws IOException {
            if (message.remaining() < 5) {
                throw new IOException("frame");
            }
            int type = message.get() & 0xff;
            int length = message.getInt();
            if (length != message.remaining()) {
                throw new IOException("frame length");
            }
            switch (type) {
                case DATA: {
                    if (length == 0 || length > MAX_DATA) {
                        throw new IOException("data length");
                    }
                    int grant = 0;
                    synchronized (lock) {
                        if (++clientOutstanding > WINDOW) {
                            throw new IOException("window exceeded");
                        }
                    }
                    byte[] body = new byte[length];
                    message.get(body);
                    OutputStream out = gatewaySocket.getOutputStream();
                    out.write(body);
                    out.flush();
                    synchronized (lock) {
                        if (++consumed >= WINDOW / 2) {
                            grant = consumed;
                            consumed = 0;
                            clientOutstanding -= grant;
                        }
                    }
                    if (grant > 0) {
                        client.send(frame(CREDIT, ByteBuffer.allocate(4).putInt(grant).array(), 4));
                    }
                    break;
                }
                case CREDIT: {
                    int granted = length == 4 ? message.getInt() : 0;
                    if (granted <= 0 || granted > WINDOW) {
                        throw new IOException("credit");
                    }
                    synchronized (lock) {
                        sendCredits += granted;
                        lock.notifyAll();
                    }
                    break;
                }
                case END:
                    gatewaySocket.shutdownOutput();
                    break;
                default:
                    throw new IOException("frame type " + type);
            }
        }

        void close() {
            synchronized (lock) {
                closed = true;
                lock.notifyAll();
            }
            try {
                gatewaySocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * RFC 6455 5.1: a server fails the connection on a client frame that is not masked. The
     * library's decoder does not look, so this draft walks the frame headers as they arrive.
     */
    private final class MaskCheckingDraft extends Draft_6455 {
        private final ByteBuffer header = ByteBuffer.allocate(14);
        private long payloadLeft;

        @Override
        public Draft copyInstance() {
            return new MaskCheckingDraft();
        }

        @Override
        public List<Framedata> translateFrame(ByteBuffer buffer) throws InvalidDataException {
            ByteBuffer wire = buffer.duplicate();
            while (wire.hasRemaining()) {
                if (payloadLeft > 0) {
                    int skip = (int) Math.min(payloadLeft, wire.remaining());
                    wire.position(wire.position() + skip);
                    payloadLeft -= skip;
                    continue;
                }
                header.put(wire.get());
                if (header.position() < 2) {
                    continue;
                }
                if ((header.get(1) & 0x80) == 0) {
                    unmaskedFrames.incrementAndGet();
                    throw new InvalidFrameException("client frame not masked");
                }
                int lengthCode = header.get(1) & 0x7f;
                int needed = 2 + (lengthCode == 126 ? 2 : lengthCode == 127 ? 8 : 0) + 4;
                if (header.position() < needed) {
                    continue;
                }
                payloadLeft = lengthCode == 126 ? header.getShort(2) & 0xffff : lengthCode == 127 ? header.getLong(2) : lengthCode;
                header.clear();
            }
            return super.translateFrame(buffer);
        }
    }

    private final class Server extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Server(InetSocketAddress address) {
            super(address, Collections.singletonList(new MaskCheckingDraft()));
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder response = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            admit(request);
            return response;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            try {
                Socket gatewaySocket = new Socket();
                gatewaySocket.connect(gateway, 5000);
                gatewaySocket.setTcpNoDelay(true);
                Link link = new Link(conn, gatewaySocket);
                conn.setAttachment(link);
                admitted.incrementAndGet();
                conn.send(frame(READY, new byte[0], 0));
                Thread pump = new Thread(link::pump, "relay-standin-pump");
                pump.setDaemon(true);
                pump.start();
            } catch (IOException e) {
                conn.close(CloseFrame.TRY_AGAIN_LATER, "gateway unreachable");
            }
        }

        @Override
        public void onMessage(WebSocket conn, ByteBuffer message) {
            Link link = conn.getAttachment();
            if (link == null) {
                conn.close(CloseFrame.PROTOCOL_ERROR, "not ready");
                return;
            }
            try {
                link.receive(message);
            } catch (IOException e) {
                conn.close(CloseFrame.PROTOCOL_ERROR, e.getMessage());
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            conn.close(CloseFrame.REFUSE, "binary frames only");
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Link link = conn.getAttachment();
            if (link != null) {
                link.close();
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn != null) {
                Link link = conn.getAttachment();
                if (link != null) {
                    link.close();
                }
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
