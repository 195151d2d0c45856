// Stand-in: the native SDPN engine (JNI object HaloSdpnNative): pinned TLS through the JDK's SSLEngine and a plain dataplane client.
package com.lightningflow.halo.sdpn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.json.JSONObject;

/**
 * The engine is an object: Java reaches it as {@code HaloSdpnNative.INSTANCE.x(..)}, Kotlin as
 * {@code HaloSdpnNative.x(..)}, so the calls are static. Handles are positive longs; a closed or
 * unknown handle throws. Failures carry {@code sdpn_native_*} codes, which the app passes on as
 * reason codes.
 *
 * TLS handles ("memory BIO" style): the caller moves ciphertext between the socket and the engine;
 * the engine trusts the peer only when the leaf certificate's SHA-256 equals a pin it was given.
 * Client handles: the dataplane client framed by {@link SdpnFrames}; every result is an LFSO batch
 * of transport writes (to send through TLS) and tunnel packets (to write to the TUN).
 */
public final class HaloSdpnNative {
    public static final HaloSdpnNative INSTANCE = new HaloSdpnNative();

    /** tlsState values: 2 is what the callers wait for. */
    static final int TLS_CREATED = 0;
    static final int TLS_HANDSHAKING = 1;
    static final int TLS_READY = 2;
    static final int TLS_CLOSED = 3;

    /** clientState values: 6 is what the callers wait for. */
    static final int CLIENT_CREATED = 0;
    static final int CLIENT_HELLO_SENT = 1;
    static final int CLIENT_ESTABLISHED = 6;
    static final int CLIENT_CLOSING = 7;
    static final int CLIENT_CLOSED = 8;

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final byte[] EMPTY = new byte[0];

    private HaloSdpnNative() {
    }

    // ---- TLS -------------------------------------------------------------------------------

    public static long tlsCreate(byte[] configJson) {
        try {
            JSONObject config = new JSONObject(new String(configJson, StandardCharsets.UTF_8));
            String serverHost = config.getString("server_host");
            String pin = config.getString("certificate_sha256");
            String nextPin = config.optString("certificate_sha256_next", null);
            String derB64 = config.optString("certificate_der_b64", null);
            byte[] pinnedDer = derB64 == null ? null : Base64.getDecoder().decode(derB64);
            if (serverHost.isEmpty() || !isSha256Hex(pin) || (nextPin != null && !isSha256Hex(nextPin))
                    || (pinnedDer != null && !sha256Hex(pinnedDer).equals(pin))) {
                return -1L;
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new PinTrust(serverHost, pin, nextPin, pinnedDer)}, new SecureRandom());
            SSLEngine engine = context.createSSLEngine(serverHost, 443);
            engine.setUseClientMode(true);
            SSLParameters parameters = engine.getSSLParameters();
            List<String> protocols = new ArrayList<>();
            for (String protocol : engine.getSupportedProtocols()) {
                if (protocol.equals("TLSv1.3") || protocol.equals("TLSv1.2")) protocols.add(protocol);
            }
            parameters.setProtocols(protocols.toArray(new String[0]));
            if (isDnsName(serverHost)) {
                parameters.setServerNames(List.of(new SNIHostName(serverHost)));
            }
            engine.setSSLParameters(parameters);
            return register(new Tls(engine));
        } catch (Exception e) {
            return -1L;
        }
    }

    public static byte[] tlsStart(long handle) {
        Tls tls = handle(handle, Tls.class);
        synchronized (tls) {
            if (tls.state != TLS_CREATED) throw new IllegalStateException("sdpn_native_tls_already_started");
            try {
                tls.engine.beginHandshake();
                tls.state = TLS_HANDSHAKING;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                tls.pump(out, new ByteArrayOutputStream());
                return out.toByteArray();
            } catch (SSLException e) {
                throw tls.fail(e);
            }
        }
    }

    public static int tlsState(long handle) {
        Tls tls = handle(handle, Tls.class);
        synchronized (tls) {
            return tls.state;
        }
    }

    public static byte[] tlsReceiveCiphertext(long handle, byte[] ciphertext) {
        Tls tls = handle(handle, Tls.class);
        synchronized (tls) {
            if (tls.state == TLS_CREATED) throw new IllegalStateException("sdpn_native_tls_not_started");
            ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                tls.inbound = append(tls.inbound, ciphertext);
                tls.pump(out, plaintext);
            } catch (SSLException e) {
                throw tls.fail(e);
            }
            return SdpnFrames.lftl(plaintext.toByteArray(), out.toByteArray());
        }
    }

    public static byte[] tlsSendPlaintext(long handle, byte[] plaintext) {
        Tls tls = handle(handle, Tls.class);
        synchronized (tls) {
            if (tls.state != TLS_READY) throw new IllegalStateException("sdpn_native_tls_not_ready");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ByteBuffer source = ByteBuffer.wrap(plaintext);
            try {
                do {
                    ByteBuffer net = ByteBuffer.allocate(tls.engine.getSession().getPacketBufferSize());
                    SSLEngineResult result = tls.engine.wrap(source, net);
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                        throw new IllegalStateException("sdpn_native_tls_closed");
                    }
                    out.write(net.array(), 0, net.position());
                } while (source.hasRemaining());
            } catch (SSLException e) {
                throw tls.fail(e);
            }
            return out.toByteArray();
        }
    }

    /** The close_notify record (empty once the engine has nothing more to say). */
    public static byte[] tlsBeginClose(long handle) {
        Tls tls = handle(handle, Tls.class);
        synchronized (tls) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            tls.engine.closeOutbound();
            try {
                while (!tls.engine.isOutboundDone()) {
                    ByteBuffer net = ByteBuffer.allocate(tls.engine.getSession().getPacketBufferSize());
                    SSLEngineResult result = tls.engine.wrap(ByteBuffer.allocate(0), net);
                    out.write(net.array(), 0, net.position());
                    if (result.bytesProduced() == 0) break;
                }
            } catch (SSLException e) {
                // Nothing more can be sent; what was produced still goes out.
            }
            tls.state = TLS_CLOSED;
            return out.toByteArray();
        }
    }

    public static void tlsDestroy(long handle) {
        Tls tls = handle(handle, Tls.class);
        HANDLES.remove(handle);
        synchronized (tls) {
            tls.state = TLS_CLOSED;
            tls.engine.closeOutbound();
        }
    }

    // ---- Dataplane client ------------------------------------------------------------------

    public static long clientCreate(byte[] parametersJson) {
        try {
            JSONObject params = new JSONObject(new String(parametersJson, StandardCharsets.UTF_8));
            Client client = new Client();
            client.sessionId = params.getString("session_id");
            client.credentialId = params.getString("credential_id");
            client.clientIpv4 = params.getString("client_ipv4");
            client.clientIpv6 = params.getString("client_ipv6");
            client.pppMagic = params.getLong("ppp_magic");
            client.token = Base64.getUrlDecoder().decode(params.getString("credential_token_b64url"));
            client.challenge = Base64.getUrlDecoder().decode(params.getString("admission_challenge_b64url"));
            if (client.sessionId.isEmpty() || client.token.length != 32 || client.challenge.length != 32
                    || client.pppMagic <= 0 || client.pppMagic > 0xffffffffL) {
                return -1L;
            }
            return register(client);
        } catch (Exception e) {
            return -1L;
        }
    }

    public static byte[] clientStart(long handle) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            if (client.state != CLIENT_CREATED) throw new IllegalStateException("sdpn_native_client_already_started");
            JSONObject hello = new JSONObject();
            try {
                hello.put("session_id", client.sessionId)
                        .put("credential_id", client.credentialId)
                        .put("client_ipv4", client.clientIpv4)
                        .put("client_ipv6", client.clientIpv6)
                        .put("ppp_magic", client.pppMagic)
                        .put("proof", Base64.getUrlEncoder().withoutPadding().encodeToString(
                                SdpnFrames.admissionProof(client.token, client.challenge, client.sessionId)));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException("sdpn_native_client_hello_failed", e);
            }
            client.state = CLIENT_HELLO_SENT;
            List<byte[]> transport = new ArrayList<>();
            transport.add(client.send(SdpnFrames.HELLO, hello.toString().getBytes(StandardCharsets.UTF_8)));
            return SdpnFrames.lfso(transport, new ArrayList<>());
        }
    }

    public static int clientState(long handle) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            return client.state;
        }
    }

    public static byte[] clientReceiveTransport(long handle, byte[] plaintext) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            if (client.state == CLIENT_CREATED) throw new IllegalStateException("sdpn_native_client_not_started");
            client.transportRxBytes += plaintext.length;
            client.pending.write(plaintext, 0, plaintext.length);
            List<byte[]> transport = new ArrayList<>();
            List<byte[]> tunnel = new ArrayList<>();
            try {
                SdpnFrames.drain(client.pending, (type, body) -> client.onFrame(type, body, tunnel));
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("sdpn_native_client_frame_invalid", e);
            }
            return SdpnFrames.lfso(transport, tunnel);
        }
    }

    /**
     * Takes one IP packet read from the TUN and returns the batch that carries it to the gateway
     * (the TUN-ingest call of the "Halo-SDPN-tun" pump).
     */
    public static byte[] clientSendTunnel(long handle, byte[] packet) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            if (client.state != CLIENT_ESTABLISHED) throw new IllegalStateException("sdpn_native_client_not_established");
            if (packet.length == 0 || packet.length > SdpnFrames.MAX_BODY) {
                throw new IllegalArgumentException("sdpn_native_tunnel_packet_invalid");
            }
            client.tunnelTxPackets++;
            client.tunnelTxBytes += packet.length;
            List<byte[]> transport = new ArrayList<>();
            transport.add(client.send(SdpnFrames.DATA, packet));
            return SdpnFrames.lfso(transport, new ArrayList<>());
        }
    }

    public static byte[] clientBeginClose(long handle) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            List<byte[]> transport = new ArrayList<>();
            if (client.state == CLIENT_HELLO_SENT || client.state == CLIENT_ESTABLISHED) {
                transport.add(client.send(SdpnFrames.CLOSE, "client_close".getBytes(StandardCharsets.UTF_8)));
                client.state = CLIENT_CLOSING;
            }
            return SdpnFrames.lfso(transport, new ArrayList<>());
        }
    }

    public static long[] clientCounters(long handle) {
        Client client = handle(handle, Client.class);
        synchronized (client) {
            return new long[]{client.transportRxBytes, client.transportTxBytes, client.tunnelRxPackets,
                    client.tunnelRxBytes, client.tunnelTxPackets, client.tunnelTxBytes};
        }
    }

    public static void clientDestroy(long handle) {
        Client client = handle(handle, Client.class);
        HANDLES.remove(handle);
        synchronized (client) {
            client.state = CLIENT_CLOSED;
            Arrays.fill(client.token, (byte) 0);
        }
    }

    // ---- Internals -------------------------------------------------------------------------

    private static long register(Object engine) {
        long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, engine);
        return handle;
    }

    private static <T> T handle(long handle, Class<T> kind) {
        Object engine = HANDLES.get(handle);
        if (!kind.isInstance(engine)) {
            throw new IllegalStateException(kind == Tls.class ? "sdpn_native_tls_handle_invalid" : "sdpn_native_client_handle_invalid");
        }
        return kind.cast(engine);
    }

    private static byte[] append(byte[] head, byte[] tail) {
        byte[] joined = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, joined, head.length, tail.length);
        return joined;
    }

    static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isSha256Hex(String value) {
        return value != null && value.matches("^[0-9a-f]{64}$");
    }

    static boolean isDnsName(String host) {
        return host.matches("^(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");
    }

    /** One TLS client session driven by the caller's socket. */
    private static final class Tls {
        final SSLEngine engine;
        byte[] inbound = EMPTY;
        int state = TLS_CREATED;

        Tls(SSLEngine engine) {
            this.engine = engine;
        }

        /**
         * Runs the engine until it needs more ciphertext: records it wants to send go to out,
         * application data it decrypts to plaintext.
         */
        void pump(ByteArrayOutputStream out, ByteArrayOutputStream plaintext) throws SSLException {
            ByteBuffer in = ByteBuffer.wrap(inbound);
            int appSize = engine.getSession().getApplicationBufferSize();
            while (true) {
                SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
                if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    Runnable task;
                    while ((task = engine.getDelegatedTask()) != null) task.run();
                    continue;
                }
                if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
                    SSLEngineResult result = engine.wrap(ByteBuffer.allocate(0), net);
                    out.write(net.array(), 0, net.position());
                    note(result);
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED && result.bytesProduced() == 0) break;
                    continue;
                }
                if (!in.hasRemaining()) break;
                ByteBuffer app = ByteBuffer.allocate(appSize);
                SSLEngineResult result = engine.unwrap(in, app);
                note(result);
                plaintext.write(app.array(), 0, app.position());
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                    appSize *= 2;
                    continue;
                }
                if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    if (result.getStatus() == SSLEngineResult.Status.CLOSED) state = TLS_CLOSED;
                    if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) break;
                    continue;
                }
                if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                        && engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    break;
                }
            }
            byte[] rest = new byte[in.remaining()];
            in.get(rest);
            inbound = rest;
        }

        private void note(SSLEngineResult result) {
            if (state == TLS_HANDSHAKING && (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED
                    || (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                    && !engine.getSession().getProtocol().equals("NONE")))) {
                state = TLS_READY;
            }
        }

        IllegalStateException fail(SSLException e) {
            state = TLS_CLOSED;
            Throwable cause = e;
            while (cause != null) {
                String message = cause.getMessage();
                if (message != null && message.matches("^sdpn_[a-z0-9_]+$")) {
                    return new IllegalStateException(message, e);
                }
                cause = cause.getCause();
            }
            return new IllegalStateException("sdpn_native_tls_handshake_failed", e);
        }
    }

    /** Accepts exactly the pinned leaf: SHA-256 of its DER, its name when a DNS name, its dates. */
    private static final class PinTrust implements X509TrustManager {
        final String host;
        final String pin;
        final String nextPin;
        final byte[] pinnedDer;

        PinTrust(String host, String pin, String nextPin, byte[] pinnedDer) {
            this.host = host;
            this.pin = pin;
            this.nextPin = nextPin;
            this.pinnedDer = pinnedDer;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("sdpn_native_tls_client_mode_only");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length == 0) throw new CertificateException("sdpn_native_tls_pin_mismatch");
            X509Certificate leaf = chain[0];
            byte[] der = leaf.getEncoded();
            String digest = sha256Hex(der);
            if (!(digest.equals(pin) || digest.equals(nextPin)) || (pinnedDer != null && !Arrays.equals(der, pinnedDer))) {
                throw new CertificateException("sdpn_native_tls_pin_mismatch");
            }
            if (isDnsName(host) && !matchesName(leaf, host)) {
                throw new CertificateException("sdpn_native_tls_name_mismatch");
            }
            try {
                leaf.checkValidity();
            } catch (CertificateException e) {
                throw new CertificateException("sdpn_native_tls_certificate_expired", e);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

        private static boolean matchesName(X509Certificate leaf, String host) throws CertificateParsingException {
            String wanted = host.toLowerCase(Locale.ROOT);
            Collection<List<?>> names = leaf.getSubjectAlternativeNames();
            if (names == null) return false;
            for (List<?> entry : names) {
                if (((Integer) entry.get(0)) != 2) continue;
                String name = ((String) entry.get(1)).toLowerCase(Locale.ROOT);
                if (name.equals(wanted)) return true;
                if (name.startsWith("*.") && wanted.indexOf('.') > 0
                        && wanted.substring(wanted.indexOf('.')).equals(name.substring(1))) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The dataplane client: admission by proof of the token, then IP packets in DATA frames. */
    private static final class Client {
        String sessionId;
        String credentialId;
        String clientIpv4;
        String clientIpv6;
        long pppMagic;
        byte[] token;
        byte[] challenge;
        int state = CLIENT_CREATED;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        long transportRxBytes;
        long transportTxBytes;
        long tunnelRxPackets;
        long tunnelRxBytes;
        long tunnelTxPackets;
        long tunnelTxBytes;

        byte[] send(int type, byte[] body) {
            byte[] frame = SdpnFrames.frame(type, body);
            transportTxBytes += frame.length;
            return frame;
        }

        void onFrame(int type, byte[] body, List<byte[]> tunnel) throws org.json.JSONException {
            switch (type) {
                case SdpnFrames.ACCEPT: {
                    JSONObject accept = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    if (state != CLIENT_HELLO_SENT || !accept.optString("session_id").equals(sessionId)
                            || !accept.optString("client_ipv4").equals(clientIpv4)
                            || !accept.optString("client_ipv6").equals(clientIpv6)) {
                        throw new IllegalStateException("sdpn_native_client_accept_invalid");
                    }
                    state = CLIENT_ESTABLISHED;
                    return;
                }
                case SdpnFrames.DATA:
                    if (state != CLIENT_ESTABLISHED) throw new IllegalStateException("sdpn_native_client_data_early");
                    if (body.length == 0) throw new IllegalStateException("sdpn_native_tunnel_packet_invalid");
                    tunnelRxPackets++;
                    tunnelRxBytes += body.length;
                    tunnel.add(body);
                    return;
                case SdpnFrames.CLOSE:
                    state = CLIENT_CLOSED;
                    return;
                case SdpnFrames.REJECT: {
                    String reason = new String(body, StandardCharsets.UTF_8);
                    state = CLIENT_CLOSED;
                    throw new IllegalStateException(reason.matches("^sdpn_[a-z0-9_]+$") ? reason : "sdpn_native_client_rejected");
                }
                default:
                    throw new IllegalStateException("sdpn_native_client_frame_unknown");
            }
        }
    }
}
