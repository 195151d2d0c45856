// Stand-in: the Halo backend (deployment authority, account sign-in, activation, device sync, regions, relay tickets, proofs, logout, delete) as a small HTTP server on this machine.
package backend;

import android.content.Context;

import com.google.crypto.tink.subtle.Ed25519Sign;
import com.google.crypto.tink.subtle.Ed25519Verify;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain stand-in for the maker's backend, started by the tests and the start on a free port of
 * 127.0.0.1. It makes an Ed25519 key pair when it starts and signs with it the deployment and
 * every envelope the app verifies; every answer is computed from the request (ids, sequences and
 * hashes echoed, sessions remembered until logout or delete). No account has an entitlement
 * unless a test calls setEntitlement (or setUatGrant, for devices that proved their continuity).
 * Mail is not sent: a requested sign-in link is kept in the outbox, where whoever runs the
 * stand-in picks it up (lastMagicLink, magicLinkFor).
 *
 * Use: HaloBackendStandIn backend = HaloBackendStandIn.start(context) before the activity
 * launches; it writes the app's deployment setting (DEPLOYMENT_PREFERENCES: the deployment URL
 * and the verification key) so the app talks to it. close() stops it.
 *
 * Paths (all JSON; account calls under {base}/api/v1/halo/account, device calls under
 * {base}/api/v1/halo/devices):
 *   GET  /api/v1/halo/deployment                         signed deployment
 *   POST /logout, /delete                                bearer session
 *   POST account/magic-link, magic-link/complete, app-review/sign-in, google/challenge,
 *        google/complete, passkeys/{registration|authentication}/{options|complete},
 *        device-continuity/challenge, device-continuity/prove
 *   POST devices/activate, sync, entitlement-inspection, region-settings, region-preference,
 *        sdpn/relay-ticket, protection (runtime evidence, and empirical evidence v2);
 *   POST devices/empirical/phase, provider-evidence, finalize-phase, receipt (the empirical
 *        validation of an assignment that is not runtime-enforced, with the witness stand-in)
 *   POST /api/halo/sdpn/provider-refresh (the management channel; pinned TLS only in UAT mode)
 */
public final class HaloBackendStandIn implements AutoCloseable {
    /** The app's deployment setting (clock.DeploymentDefaults). */
    public static final String DEPLOYMENT_PREFERENCES = "halo_deployment_source";
    public static final String KEY_URL = "deployment_url";
    public static final String KEY_VERIFICATION_KEY = "verification_key";

    public static final String UAT_HOST = "uat.examplecorp.example";
    public static final String TENANT_ID = "tenant-standin";
    public static final String REVIEW_USERNAME = "app-review";
    /**
     * The Play subscription products the deployment names (metadata.subscription_products): the
     * app's code names none, so they are this stand-in's own data.
     */
    public static final List<String> SUBSCRIPTION_PRODUCTS = Collections.unmodifiableList(Arrays.asList("halo_monthly", "halo_yearly"));

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]{1,64}@[^@\\s.]+(\\.[^@\\s.]+)+$");
    private static final Duration SESSION_LIFETIME = Duration.ofHours(12);
    private static final Duration LINK_LIFETIME = Duration.ofMinutes(15);

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final boolean uat;
    private final String baseUrl;
    private final Ed25519Sign signer;
    private final byte[] publicKey;
    private final String signingKeyId;
    private final String deploymentId;
    private final String reviewPassword;
    private final String managementTlsSha256;

    // Everything below is guarded by this.
    private final Map<String, Account> accountsById = new HashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, SessionRecord> sessions = new HashMap<>();
    private final Map<String, PendingLink> links = new HashMap<>();
    private final Map<String, Activation> activations = new HashMap<>();
    private final Map<String, Entitlement> entitlements = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, IssuedSession> issuedSessions = new HashMap<>();
    private final List<Instant> reviewFailures = new ArrayList<>();
    private final List<String[]> outbox = new CopyOnWriteArrayList<>();
    private final List<String> requestLog = new CopyOnWriteArrayList<>();
    private boolean deploymentSignatureValid = true;
    private boolean deleteRefused;
    private boolean continuityBoundToOtherDevice;
    private final Map<String, Instant> uatGrants = new HashMap<>();
    private boolean logoutUnavailable;
    private boolean regionSettingsUnavailable;
    private Boolean killSwitchAnswer;
    private boolean relayTransport;
    private String relayTicketKeyId;
    private Duration relayTicketLifetime = Duration.ofSeconds(60);
    private Gateway gateway;
    private String assuranceProfile = "runtime_enforced_v1";
    private standin.WitnessStandIn witness;
    private final Map<String, Transaction> transactions = new HashMap<>();

    private HaloBackendStandIn(boolean uat) throws Exception {
        this.uat = uat;
        Ed25519Sign.KeyPair keys = Ed25519Sign.KeyPair.newKeyPair();
        this.signer = new Ed25519Sign(keys.getPrivateKey());
        this.publicKey = keys.getPublicKey();
        this.signingKeyId = "halo-standin-" + CanonicalJson.sha256Hex(publicKey).substring(0, 16);
        this.deploymentId = "dep-standin-" + hex(8);
        this.reviewPassword = token(12);
        standin.SelfSignedCertificate certificate = new standin.SelfSignedCertificate(uat ? UAT_HOST : "localhost");
        this.managementTlsSha256 = CanonicalJson.sha256Hex(certificate.der);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        if (uat) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(certificate.serverContext()));
            this.server = https;
        } else {
            this.server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "halo-backend-standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        this.baseUrl = uat ? "https://" + UAT_HOST : "http://127.0.0.1:" + server.getAddress().getPort();
        this.gateway = new Gateway("gateway.standin.invalid:443", "node-standin-1", managementTlsSha256,
                Arrays.asList("10.77.0.53", "fd77::53"), Collections.emptyList());
        this.uatCertificate = uat ? certificate : null;
    }

    private final standin.SelfSignedCertificate uatCertificate;

    // ---------------------------------------------------------------------------------------
    // Starting, and what the tests and the start read or set

    /** Starts a stand-in on plain HTTP at 127.0.0.1 and points the app's deployment setting at it. */
    public static HaloBackendStandIn start(Context context) {
        HaloBackendStandIn backend = start();
        backend.pointAppAt(context);
        return backend;
    }

    /** Starts a stand-in on plain HTTP at 127.0.0.1 without touching any setting. */
    public static HaloBackendStandIn start() {
        try {
            return new HaloBackendStandIn(false);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    /**
     * Starts the operator's UAT deployment at https://uat.examplecorp.example: TLS with a
     * certificate made now, and the host name mapped to this stand-in for this JVM (UatHostMapping:
     * an HTTP CONNECT proxy for that one host, and the certificate trusted). Points the app's
     * deployment setting at it.
     */
    public static HaloBackendStandIn startUat(Context context) {
        HaloBackendStandIn backend = startUat();
        backend.pointAppAt(context);
        return backend;
    }

    /** The UAT deployment with its host mapping, without touching any setting. */
    public static HaloBackendStandIn startUat() {
        try {
            HaloBackendStandIn backend = new HaloBackendStandIn(true);
            UatHostMapping.install(UAT_HOST, backend.server.getAddress().getPort(), backend.uatCertificate.certificate);
            return backend;
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    /** Writes the deployment URL and verification key into the app's deployment setting. */
    public void pointAppAt(Context context) {
        boolean written = context.getApplicationContext()
                .getSharedPreferences(DEPLOYMENT_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_URL, deploymentUrl())
                .putString(KEY_VERIFICATION_KEY, verificationKey())
                .commit();
        if (!written) {
            throw new IllegalStateException("deployment setting not written");
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String deploymentUrl() {
        return baseUrl + "/api/v1/halo/deployment";
    }

    /** Unpadded base64url of the raw Ed25519 public key. */
    public String verificationKey() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey);
    }

    public byte[] publicKey() {
        return publicKey.clone();
    }

    public String signingKeyId() {
        return signingKeyId;
    }

    public String deploymentId() {
        return deploymentId;
    }

    public String reviewUsername() {
        return REVIEW_USERNAME;
    }

    public String reviewPassword() {
        return reviewPassword;
    }

    /** false: the deployment is served with a signature that doesn't verify. */
    public synchronized void setDeploymentSignatureValid(boolean valid) {
        this.deploymentSignatureValid = valid;
    }

    /** true: every delete is refused (409 halo_account_delete_refused). */
    public synchronized void setDeleteRefused(boolean refused) {
        this.deleteRefused = refused;
    }

    /**
     * true: each continuity challenge is bound to another device of the account than the one that
     * asks, and the result of its proof names that device.
     */
    public synchronized void setContinuityBoundToOtherDevice(boolean other) {
        this.continuityBoundToOtherDevice = other;
    }

    /**
     * The operator's UAT grant for the account (by email): each of its devices that has proven its
     * continuity gets a uat_device_overlay entitlement until expiresAt.
     */
    public synchronized void setUatGrant(String email, Instant expiresAt) {
        uatGrants.put(accountForEmail(email).id, expiresAt);
    }

    /** false: logout answers 503 halo_account_authority_unavailable, as a server that is down. */
    public synchronized void setLogoutAvailable(boolean available) {
        this.logoutUnavailable = !available;
    }

    /** false: region settings answer 503 halo_region_settings_unavailable, as a server that is down. */
    public synchronized void setRegionSettingsAvailable(boolean available) {
        this.regionSettingsUnavailable = !available;
    }

    /** The region id the activation's preference names; null: automatic (or none set yet). */
    public synchronized String regionPreferenceOf(String activationId) {
        Activation activation = activations.get(activationId);
        return activation != null && activation.regionPreference != null ? activation.regionPreference.regionId : null;
    }

    /** A kill switch state the sync answers with whatever the device asked; null: echo the request. */
    public synchronized void setKillSwitchAnswer(Boolean answer) {
        this.killSwitchAnswer = answer;
    }

    /**
     * The node the sessions are assigned to: "host:port", its id, the SHA-256 pin of its TLS
     * certificate, the DNS servers of the tunnel and the node's signed public addresses.
     */
    public synchronized void setGateway(String endpoint, String nodeId, String tlsSha256, List<String> dnsServers,
            List<String> endpointAddresses) {
        this.gateway = new Gateway(endpoint, nodeId, tlsSha256, new ArrayList<>(dnsServers), new ArrayList<>(endpointAddresses));
    }

    /**
     * The assurance profile of later assignments (runtime_enforced_v1 unless a test sets another),
     * and the witness their empirical validation challenges name.
     */
    public synchronized void setAssuranceProfile(String profile, standin.WitnessStandIn witness) {
        this.assuranceProfile = profile;
        this.witness = witness;
    }

    /** Later sessions are assigned through the relay in front of the node (cloudflare_websocket), or directly. */
    public synchronized void setRelayTransport(boolean relay) {
        this.relayTransport = relay;
    }

    /** Relay tickets signed under another key id (null: the deployment's) and for another lifetime. */
    public synchronized void setRelayTicketFault(String keyId, Duration lifetime) {
        this.relayTicketKeyId = keyId;
        this.relayTicketLifetime = lifetime;
    }

    /**
     * Gives the account (by email) an active entitlement to productId until expiresAt; the
     * account is created when it doesn't exist yet.
     */
    public synchronized void setEntitlement(String email, String productId, Instant expiresAt) {
        Account account = accountForEmail(email);
        entitlements.put(account.id, new Entitlement("ent-" + hex(8), productId, "active", expiresAt));
    }

    /** Ends the account's entitlement: from now on it has none active. */
    public synchronized void clearEntitlement(String email) {
        Account account = accountsByEmail.get(normalize(email));
        if (account != null) {
            entitlements.remove(account.id);
        }
    }

    /** The last sign-in link mailed, or null. */
    public String lastMagicLink() {
        return outbox.isEmpty() ? null : outbox.get(outbox.size() - 1)[1];
    }

    /** The last sign-in link mailed to this address, or null. */
    public String magicLinkFor(String email) {
        String address = normalize(email);
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i)[0].equals(address)) {
                return outbox.get(i)[1];
            }
        }
        return null;
    }

    /** True while the bearer token names a session that is neither logged out, deleted nor expired. */
    public synchronized boolean isSessionActive(String token) {
        return liveSession(token) != null;
    }

    public synchronized int activeSessionCount() {
        int count = 0;
        for (SessionRecord record : sessions.values()) {
            if (record.expiresAt.isAfter(Instant.now()) && accountsById.containsKey(record.accountId)) {
                count++;
            }
        }
        return count;
    }

    public synchronized boolean accountExists(String email) {
        return accountsByEmail.containsKey(normalize(email));
    }

    /** "METHOD path" of every request, in order. */
    public List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    /** True when the document carries a valid signature by this stand-in's key. */
    public boolean isSignedByDeployment(JSONObject document) {
        try {
            Object signature = document.opt("signature");
            if (!(signature instanceof String) || !((String) signature).startsWith("ed25519:")) {
                return false;
            }
            Map<String, Object> fields = CanonicalJson.toMap(document);
            fields.remove("signature");
            new Ed25519Verify(publicKey).verify(Base64.getUrlDecoder().decode(((String) signature).substring(8)),
                    CanonicalJson.bytes(fields));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void close() {
        server.stop(0);
        if (uat) {
            UatHostMapping.remove(UAT_HOST);
        }
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        requestLog.add(method + " " + path);
        int status;
        Object answer;
        Long retryAfter = null;
        try {
            byte[] body = read(exchange.getRequestBody());
            Request request = new Request(method, path, exchange.getRequestURI(), body,
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("X-Halo-Device-Signature"));
            synchronized (this) {
                answer = route(request);
            }
            status = 200;
        } catch (Reject reject) {
            status = reject.status;
            retryAfter = reject.retryAfter;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("ok", false);
            error.put("error", reject.code);
            answer = error;
        } catch (RuntimeException e) {
            status = 500;
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("ok", false);
            error.put("error", "halo_internal_error");
            answer = error;
        }
        byte[] bytes = CanonicalJson.bytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        if (retryAfter != null) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(Request request) {
        String path = request.path;
        if (request.method.equals("GET") && path.equals("/api/v1/halo/deployment")) {
            return deploymentDocument();
        }
        if (!request.method.equals("POST")) {
            throw new Reject(405, "halo_method_not_allowed");
        }
        switch (path) {
            case "/logout": return logout(request);
            case "/delete": return delete(request);
            case "/api/v1/halo/account/magic-link": return sendMagicLink(request);
            case "/api/v1/halo/account/magic-link/complete": return completeMagicLink(request);
            case "/api/v1/halo/account/app-review/sign-in": return reviewSignIn(request);
            case "/api/v1/halo/account/google/challenge": return googleChallenge(request);
            case "/api/v1/halo/account/google/complete": return googleComplete(request);
            case "/api/v1/halo/account/passkeys/registration/options": return passkeyOptions(request, true);
            case "/api/v1/halo/account/passkeys/authentication/options": return passkeyOptions(request, false);
            case "/api/v1/halo/account/passkeys/registration/complete": return passkeyComplete(request, true);
            case "/api/v1/halo/account/passkeys/authentication/complete": return passkeyComplete(request, false);
            case "/api/v1/halo/account/device-continuity/challenge": return continuityChallenge(request);
            case "/api/v1/halo/account/device-continuity/prove": return continuityProve(request);
            case "/api/v1/halo/devices/activate": return activate(request);
            case "/api/v1/halo/devices/sync": return sync(request);
            case "/api/v1/halo/devices/entitlement-inspection": return inspect(request);
            case "/api/v1/halo/devices/region-settings": return regionSettings(request);
            case "/api/v1/halo/devices/region-preference": return regionPreference(request);
            case "/api/v1/halo/devices/sdpn/relay-ticket": return relayTicket(request);
            case "/api/v1/halo/devices/protection": return protectionEvidence(request);
            case "/api/v1/halo/devices/empirical/phase": return empiricalPhase(request);
            case "/api/v1/halo/devices/empirical/provider-evidence": return empiricalEvidence(request);
            case "/api/v1/halo/devices/empirical/finalize-phase": return empiricalFinalize(request);
            case "/api/v1/halo/devices/empirical/receipt": return empiricalReceipt(request);
            case "/api/halo/sdpn/provider-refresh": return providerRefresh(request);
            default: throw new Reject(404, "halo_not_found");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Deployment

    private Map<String, Object> deploymentDocument() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> attestation = new LinkedHashMap<>();
        attestation.put("trust_mode", uat ? "uat_test_root" : "local_test_root");
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("deployment_signing_attestation", attestation);
        List<String> methods = new ArrayList<>(Arrays.asList("email_magic_link", "app_review_password", "google_id_token", "passkey"));
        if (uat) {
            methods.add("uat_device_entitlement");
        }
        metadata.put("enrollment_methods", methods);
        metadata.put("subscription_products", SUBSCRIPTION_PRODUCTS);
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("schema", "lightningflow.halo.deployment.v1");
        document.put("version", 1);
        document.put("deployment_id", deploymentId);
        document.put("tenant_id", TENANT_ID);
        document.put("issuer", baseUrl);
        document.put("signing_key_id", signingKeyId);
        document.put("base_url", baseUrl);
        document.put("account_url", baseUrl + "/api/v1/halo/account");
        document.put("management_base_url", baseUrl);
        document.put("device_sync_url", baseUrl + "/api/v1/halo/devices/sync");
        document.put("empirical_url", baseUrl + "/api/v1/halo/devices/empirical");
        document.put("protection_url", baseUrl + "/api/v1/halo/devices/protection");
        document.put("features", uat ? Collections.singletonList("uat_device_entitlement") : Collections.emptyList());
        document.put("metadata", metadata);
        document.put("issued_at", now.minusSeconds(1).toString());
        document.put("expires_at", now.plus(Duration.ofHours(1)).toString());
        sign(document);
        if (!deploymentSignatureValid) {
            // Same shape, but the signature is over other bytes.
            byte[] bad = signBytes(("tampered" + document.get("signature")).getBytes(StandardCharsets.UTF_8));
            document.put("signature", "ed25519:" + b64(bad));
        }
        return document;
    }

    /** Adds signing_key_id (when the document names none) and the signature over the rest. */
    private Map<String, Object> sign(Map<String, Object> document) {
        document.putIfAbsent("signing_key_id", signingKeyId);
        document.remove("signature");
        document.put("signature", "ed25519:" + b64(signBytes(CanonicalJson.bytes(document))));
        return document;
    }

    private byte[] signBytes(byte[] data) {
        try {
            return signer.sign(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sessions, logout, delete

    private Object logout(Request request) {
        if (logoutUnavailable) {
            throw new Reject(503, "halo_account_authority_unavailable");
        }
        SessionRecord session = requireSession(request);
        sessions.remove(session.token);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("logged_out", true);
        return answer;
    }

    private Object delete(Request request) {
        SessionRecord session = requireSession(request);
        if (deleteRefused) {
            throw new Reject(409, "halo_account_delete_refused");
        }
        Account account = accountsById.remove(session.accountId);
        accountsByEmail.values().removeIf(candidate -> candidate.id.equals(account.id));
        sessions.values().removeIf(record -> record.accountId.equals(account.id));
        activations.values().removeIf(activation -> activation.accountId.equals(account.id));
        entitlements.remove(account.id);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("deleted", true);
        return answer;
    }

    private SessionRecord requireSession(Request request) {
        String header = request.authorization;
        SessionRecord session = header != null && header.startsWith("Bearer ") ? liveSession(header.substring(7)) : null;
        if (session == null) {
            throw new Reject(401, "halo_account_session_invalid");
        }
        return session;
    }

    private SessionRecord liveSession(String token) {
        SessionRecord session = sessions.get(token);
        if (session == null || !session.expiresAt.isAfter(Instant.now()) || !accountsById.containsKey(session.accountId)) {
            return null;
        }
        return session;
    }

    /** A new account session; provider is the sign-in method that made it. */
    private Map<String, Object> newSession(Account account, String provider) {
        Instant expiresAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(SESSION_LIFETIME);
        SessionRecord session = new SessionRecord(token(32), account.id, UUID.randomUUID().toString(), expiresAt);
        sessions.put(session.token, session);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("bearer_token", session.token);
        json.put("tenant_id", TENANT_ID);
        json.put("account_id", account.id);
        json.put("app_account_token", account.subject);
        json.put("expires_at", expiresAt.toString());
        json.put("session_id", session.sessionId);
        json.put("provider", provider);
        json.put("deployment_id", deploymentId);
        Entitlement entitlement = currentEntitlement(account.id);
        json.put("product_id", entitlement != null ? entitlement.productId : "none");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("session", json);
        return answer;
    }

    private Account accountForEmail(String email) {
        String address = normalize(email);
        Account account = accountsByEmail.get(address);
        if (account == null) {
            account = new Account("acct-" + hex(12), address, UUID.randomUUID().toString());
            accountsById.put(account.id, account);
            accountsByEmail.put(address, account);
        }
        return account;
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    private Object sendMagicLink(Request request) {
        JSONObject body = request.json();
        String email = body.optString("email", "").trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new Reject(400, "halo_magic_link_email_invalid");
        }
        String token = token(32);
        links.put(token, new PendingLink(normalize(email), Instant.now().plus(LINK_LIFETIME)));
        outbox.add(new String[]{normalize(email), baseUrl + "/magic-link?token=" + token});
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        return answer;
    }

    private Object completeMagicLink(Request request) {
        String token = request.json().optString("token", "");
        PendingLink link = links.remove(token);
        if (link == null || !link.expiresAt.isAfter(Instant.now())) {
            throw new Reject(400, "halo_magic_link_invalid");
        }
        return newSession(accountForEmail(link.email), "magic_link");
    }

    private Object reviewSignIn(Request request) {
        Instant now = Instant.now();
        reviewFailures.removeIf(at -> at.isBefore(now.minusSeconds(60)));
        if (reviewFailures.size() >= 5) {
            throw new Reject(429, "halo_app_review_rate_limited", 60L);
        }
        JSONObject body = request.json();
        if (!REVIEW_USERNAME.equals(body.optString("username")) || !reviewPassword.equals(body.optString("password"))) {
            reviewFailures.add(now);
            throw new Reject(401, "halo_app_review_credentials_invalid");
        }
        return newSession(accountForEmail("review@vpn.example"), "app_review");
    }

    private Object googleChallenge(Request request) {
        Challenge challenge = new Challenge(hex(16), "google", token(24));
        challenges.put(challenge.id, challenge);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("challenge_id", challenge.id);
        answer.put("nonce", challenge.secret);
        return answer;
    }

    private Object googleComplete(Request request) {
        JSONObject body = request.json();
        Challenge challenge = takeChallenge(body.optString("challenge_id"), "google");
        Map<String, Object> claims = GoogleIdentityStandIn.verify(body.optString("id_token"));
        if (claims == null || !challenge.secret.equals(claims.get("nonce"))) {
            throw new Reject(401, "halo_google_id_token_invalid");
        }
        return newSession(accountForEmail((String) claims.get("email")), "google");
    }

    private Object passkeyOptions(Request request, boolean registration) {
        Challenge challenge = new Challenge(hex(16), registration ? "registration" : "authentication", token(32));
        challenges.put(challenge.id, challenge);
        String rpId = URI.create(baseUrl).getHost();
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("challenge", challenge.secret);
        options.put("timeout", 60000);
        if (registration) {
            challenge.userId = token(16);
            Map<String, Object> rp = new LinkedHashMap<>();
            rp.put("id", rpId);
            rp.put("name", "Halo SuperVPN");
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("id", challenge.userId);
            user.put("name", "halo-" + challenge.userId.substring(0, 8));
            user.put("displayName", "Halo SuperVPN account");
            Map<String, Object> algorithm = new LinkedHashMap<>();
            algorithm.put("type", "public-key");
            algorithm.put("alg", -7);
            Map<String, Object> selection = new LinkedHashMap<>();
            selection.put("residentKey", "required");
            selection.put("userVerification", "required");
            options.put("rp", rp);
            options.put("user", user);
            options.put("pubKeyCredParams", Collections.singletonList(algorithm));
            options.put("authenticatorSelection", selection);
            options.put("attestation", "none");
        } else {
            options.put("rpId", rpId);
            options.put("userVerification", "required");
            options.put("allowCredentials", Collections.emptyList());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("challenge_id", challenge.id);
        answer.put("request_json", CanonicalJson.write(options));
        return answer;
    }

    /**
     * Checks a WebAuthn response against the challenge it answers (PasskeyVerifier): client data
     * (type, challenge, origin); a registration's attestation "none" with the new credential's
     * ES256 key for this relying party, kept for a new account; a sign-in's ES256 signature by a
     * registered credential's key, with its user handle and signature count.
     */
    private Object passkeyComplete(Request request, boolean registration) {
        JSONObject body = request.json();
        Challenge challenge = takeChallenge(body.optString("challenge_id"), registration ? "registration" : "authentication");
        String rpId = URI.create(baseUrl).getHost();
        try {
            JSONObject credential = new JSONObject(body.optString("response_json", "{}"));
            byte[] clientData = PasskeyVerifier.clientData(credential,
                    registration ? "webauthn.create" : "webauthn.get", challenge.secret, baseUrl);
            String credentialId = credential.getString("id");
            Account owner = null;
            for (Account account : accountsById.values()) {
                if (account.passkeys.containsKey(credentialId)) {
                    owner = account;
                }
            }
            if (registration) {
                PasskeyVerifier.Credential registered = PasskeyVerifier.register(credential, rpId, challenge.userId);
                if (owner != null) {
                    throw new Reject(409, "halo_passkey_already_registered");
                }
                Account account = accountForEmail("passkey-" + challenge.userId.toLowerCase(Locale.ROOT) + "@vpn.example");
                account.passkeys.put(credentialId, registered);
                return newSession(account, "passkey");
            }
            if (owner == null) {
                throw new Reject(401, "halo_passkey_unknown");
            }
            PasskeyVerifier.authenticate(credential, clientData, rpId, owner.passkeys.get(credentialId));
            return newSession(owner, "passkey");
        } catch (GeneralSecurityException e) {
            throw new Reject(401, "halo_passkey_response_invalid");
        } catch (JSONException | IllegalArgumentException e) {
            throw new Reject(400, "halo_passkey_response_invalid");
        }
    }

    private Challenge takeChallenge(String id, String kind) {
        Challenge challenge = challenges.remove(id);
        if (challenge == null || !challenge.kind.equals(kind) || challenge.issuedAt.plusSeconds(300).isBefore(Instant.now())) {
            throw new Reject(400, "halo_challenge_invalid");
        }
        return challenge;
    }

    // ---------------------------------------------------------------------------------------
    // UAT device continuity

    private Object continuityChallenge(Request request) {
        SessionRecord session = requireSession(request);
        if (!uat) {
            throw new Reject(403, "halo_continuity_environment_invalid");
        }
        JSONObject body = request.json();
        Activation activation = null;
        for (Activation candidate : activations.values()) {
            if (candidate.accountId.equals(session.accountId)
                    && CanonicalJson.sha256Hex("activation\u0000" + candidate.activationId).equals(body.optString("activation_sha256"))) {
                activation = candidate;
            }
        }
        if (activation == null || !CanonicalJson.sha256Hex("device\u0000" + activation.deviceId).equals(body.optString("device_sha256"))
                || !CanonicalJson.sha256Hex(activation.publicKeyPoint).equals(body.optString("public_key_sha256"))) {
            throw new Reject(403, "halo_continuity_identity_invalid");
        }
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> challenge = new LinkedHashMap<>();
        challenge.put("schema", "examplecorp.halo.account_device_continuity_challenge.v1");
        challenge.put("purpose", "android_uat_device_continuity");
        challenge.put("environment", "uat");
        challenge.put("deployment_id", deploymentId);
        challenge.put("tenant_id", TENANT_ID);
        challenge.put("session_sha256", CanonicalJson.sha256Hex(session.sessionId));
        challenge.put("platform", "android");
        challenge.put("signature_algorithm", "p256-sha256");
        challenge.put("challenge_id", hex(16));
        challenge.put("nonce", token(24));
        challenge.put("issued_at", issuedAt.toString());
        challenge.put("expires_at", issuedAt.plusSeconds(60).toString());
        Challenge stored = new Challenge((String) challenge.get("challenge_id"), "continuity", null);
        stored.payload = challenge;
        stored.activationId = activation.activationId;
        stored.deviceId = continuityBoundToOtherDevice ? "device-" + hex(16) : activation.deviceId;
        stored.sessionToken = session.token;
        challenges.put(stored.id, stored);
        return challenge;
    }

    private Object continuityProve(Request request) {
        SessionRecord session = requireSession(request);
        JSONObject body = request.json();
        Challenge challenge = takeChallenge(body.optString("challenge_id"), "continuity");
        Activation activation = activations.get(challenge.activationId);
        if (!session.token.equals(challenge.sessionToken) || activation == null
                || !activation.activationId.equals(body.optString("activation_id"))
                || !activation.deviceId.equals(body.optString("device_id"))
                || !Instant.parse((String) challenge.payload.get("expires_at")).isAfter(Instant.now())) {
            throw new Reject(403, "halo_continuity_proof_invalid");
        }
        Map<String, Object> proof = CanonicalJson.toMap(body);
        proof.remove("challenge_id");
        String signature = (String) proof.remove("signature");
        proof.put("challenge", challenge.payload);
        byte[] proofBytes = CanonicalJson.bytes(proof);
        if (signature == null || !verifyDeviceSignature(activation.publicKey, proofBytes, signature)) {
            throw new Reject(403, "halo_continuity_signature_invalid");
        }
        // The proof counts for this device only when the challenge was bound to it.
        if (challenge.deviceId.equals(activation.deviceId)) {
            activation.continuityChallengeId = challenge.id;
        }
        Account account = accountsById.get(session.accountId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("schema", "examplecorp.halo.account_device_continuity_result.v1");
        result.put("platform", "android");
        result.put("client_version", body.optString("client_version"));
        result.put("consumed", true);
        result.put("account_sha256", CanonicalJson.sha256Hex(account.id));
        result.put("app_account_subject_sha256", CanonicalJson.sha256Hex(account.subject));
        result.put("session_sha256", CanonicalJson.sha256Hex(session.sessionId));
        result.put("device_sha256", CanonicalJson.sha256Hex("device\u0000" + challenge.deviceId));
        result.put("activation_sha256", CanonicalJson.sha256Hex("activation\u0000" + activation.activationId));
        result.put("public_key_sha256", CanonicalJson.sha256Hex(activation.publicKeyPoint));
        result.put("challenge_sha256", CanonicalJson.sha256Hex("device-continuity-challenge\u0000" + challenge.id));
        result.put("request_sha256", CanonicalJson.sha256Hex(proofBytes));
        result.put("registered_client_version", activation.clientVersion);
        result.put("verified_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        result.put("expires_at", challenge.payload.get("expires_at"));
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Devices

    private Object activate(Request request) {
        SessionRecord session = requireSession(request);
        JSONObject body = request.json();
        String deviceId = body.optString("device_id");
        PublicKey key;
        byte[] point;
        try {
            // The uncompressed P-256 point (0x04 || X || Y), base64url.
            point = Base64.getUrlDecoder().decode(body.optString("public_key"));
            if (point.length != 65 || point[0] != 4) {
                throw new IllegalArgumentException("not an uncompressed P-256 point");
            }
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                    new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65))),
                    parameters.getParameterSpec(ECParameterSpec.class)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Reject(400, "halo_device_public_key_invalid");
        }
        // The request must be signed by the key it registers.
        if (request.deviceSignature == null || !verifyDeviceSignature(key, request.body, request.deviceSignature)) {
            throw new Reject(401, "halo_device_signature_invalid");
        }
        if (!TENANT_ID.equals(body.optString("tenant_id")) || deviceId.isEmpty()) {
            throw new Reject(400, "halo_activation_request_invalid");
        }
        activations.values().removeIf(old -> old.deviceId.equals(deviceId));
        Activation activation = new Activation("act-" + hex(12), session.accountId, deviceId, key, point,
                Instant.now().truncatedTo(ChronoUnit.SECONDS), body.optString("client_version", "unknown"));
        activations.put(activation.activationId, activation);
        Entitlement entitlement = currentEntitlement(session.accountId);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("activation_id", activation.activationId);
        json.put("tenant_id", TENANT_ID);
        json.put("device_id", deviceId);
        json.put("product_id", entitlement != null ? entitlement.productId : null);
        json.put("activated_at", activation.activatedAt.toString());
        if (entitlement != null) {
            Map<String, Object> binding = new LinkedHashMap<>();
            binding.put("entitlement_id", entitlement.id);
            binding.put("deployment_id", deploymentId);
            binding.put("account_sha256", CanonicalJson.sha256Hex(session.accountId));
            binding.put("source", "google_play");
            binding.put("environment", uat ? "uat" : "production");
            json.put("account_entitlement", binding);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("activation", json);
        return answer;
    }

    /**
     * A device request: the activation must exist for this device, the body must be signed by
     * the key registered with it, and its sequence must be above the last one of its schema.
     */
    private Activation authenticateDevice(Request request, JSONObject body, boolean sequenced) {
        Activation activation = activations.get(body.optString("activation_id"));
        if (activation == null || !activation.deviceId.equals(body.optString("device_id"))) {
            throw new Reject(404, "halo_activation_unknown");
        }
        if (request.deviceSignature == null || !verifyDeviceSignature(activation.publicKey, request.body, request.deviceSignature)) {
            throw new Reject(401, "halo_device_signature_invalid");
        }
        if (!accountsById.containsKey(activation.accountId)) {
            throw new Reject(401, "halo_account_deleted");
        }
        if (sequenced) {
            String schema = body.optString("schema");
            long sequence = body.optLong("sequence", -1L);
            Long last = activation.sequences.get(schema);
            if (sequence <= 0 || (last != null && sequence <= last)) {
                throw new Reject(409, "halo_device_request_replayed");
            }
            activation.sequences.put(schema, sequence);
        }
        return activation;
    }

    private Object sync(Request request) {
        JSONObject body = request.json();
        if (!"lightningflow.halo.device_sync.v1".equals(body.optString("schema"))) {
            throw new Reject(400, "halo_device_sync_schema_invalid");
        }
        Activation activation = authenticateDevice(request, body, true);
        JSONObject region = body.optJSONObject("region_settings");
        if (region != null) {
            activation.regionPreference = readPreference(region);
        }
        JSONObject status = body.optJSONObject("current_session_status");
        String providerKeyId = status != null ? status.optString("mac_provider_key_id", null) : null;
        if (providerKeyId != null) {
            activation.providerKeyId = providerKeyId;
        }
        String regionId = activation.regionPreference != null ? activation.regionPreference.regionId : null;
        if (regionId != null && !REGIONS.containsKey(regionId)) {
            throw new Reject(409, "region_unavailable");
        }
        JSONObject preferences = body.optJSONObject("client_preferences");
        boolean killSwitch = killSwitchAnswer != null ? killSwitchAnswer
                : preferences != null && preferences.optBoolean("kill_switch_enabled");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("authenticated", true);
        answer.put("activationId", activation.activationId);
        answer.put("deviceId", activation.deviceId);
        issueSession(activation, regionId, killSwitch, answer);
        answer.put("entitlement", signedEntitlement(activation));
        if (activation.regionPreference != null) {
            answer.put("regionPreference", preferenceJson(activation.regionPreference));
        }
        return answer;
    }

    /** The signed assignment and runtime bundle of a new SDPN session on the configured node. */
    private void issueSession(Activation activation, String regionId, boolean killSwitch, Map<String, Object> answer) {
        Gateway node = gateway;
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(1);
        String expiresAt = issuedAt.plus(Duration.ofHours(1)).toString();
        String sessionId = UUID.randomUUID().toString();
        String credentialId = "cred-" + hex(12);

        Map<String, Object> primary = new LinkedHashMap<>();
        primary.put("transport", relayTransport ? "cloudflare_websocket" : "lf-sdpn-tls");
        primary.put("endpoint", node.endpoint);
        primary.put("listener_profile", "default");
        primary.put("node_id", node.nodeId);
        primary.put("gateway_tls_sha256", node.tlsSha256);
        primary.put("supported_platforms", Collections.singletonList("android"));
        primary.put("software_features", Collections.singletonList("first_party_sdpn"));
        primary.put("ready_for_endpoint_sessions", true);
        primary.put("universal_reachability_eligible", true);
        primary.put("ipv4_reachable", true);
        primary.put("ipv6_reachable", true);
        primary.put("draining", false);
        if (!node.endpointAddresses.isEmpty()) {
            primary.put("endpoint_addresses", node.endpointAddresses);
        }
        Map<String, Object> assignment = new LinkedHashMap<>();
        assignment.put("schema", "lightningflow.halo.assignment.v2");
        assignment.put("assignment_id", UUID.randomUUID().toString());
        assignment.put("deployment_id", deploymentId);
        assignment.put("tenant_id", TENANT_ID);
        assignment.put("device_id", activation.deviceId);
        assignment.put("platform", "android");
        assignment.put("assurance_profile", assuranceProfile);
        assignment.put("issued_at", issuedAt.toString());
        assignment.put("expires_at", expiresAt);
        if (regionId != null) {
            primary.put("product_region_id", regionId);
            assignment.put("selection_mode", "manual");
            assignment.put("selected_region_id", regionId);
            assignment.put("region_catalogue_version", REGION_CATALOGUE_VERSION);
            assignment.put("region_boundary_enforced", true);
        }
        assignment.put("primary", primary);
        assignment.put("ordered_fallbacks", Collections.emptyList());
        sign(assignment);

        Map<String, Object> enforced = Collections.singletonMap("enforced", true);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("schema", "lightningflow.sdpn.session_config.v2");
        config.put("session_id", sessionId);
        config.put("tenant_id", TENANT_ID);
        config.put("device_id", activation.deviceId);
        config.put("halo_id", activation.activationId);
        config.put("agent_node_id", node.nodeId);
        config.put("agent_node_endpoint", node.endpoint);
        config.put("selected_egress_node", node.nodeId);
        config.put("gateway_tls_sha256", node.tlsSha256);
        config.put("config_version", 1);
        config.put("key_material_ref", credentialId);
        config.put("deployment_mode", "end_user");
        config.put("route_mode", "default_route");
        config.put("egress_policy", "assigned_agent_node");
        config.put("vpn_enforced", false);
        config.put("kill_switch_mode", "user_defined");
        config.put("kill_switch_intent", Collections.singletonMap("enforced", killSwitch));
        config.put("allowed_routes", Arrays.asList("0.0.0.0/0", "::/0"));
        config.put("dns_servers", node.dnsServers);
        config.put("route_intent", enforced);
        config.put("dns_intent", enforced);
        config.put("reconnect_policy", Collections.singletonMap("mode", "user_controlled"));
        config.put("issued_at", issuedAt.toString());
        config.put("expires_at", expiresAt);
        sign(config);
        Map<String, Object> unsignedConfig = new LinkedHashMap<>(config);
        unsignedConfig.remove("signature");
        String configSha256 = CanonicalJson.sha256Hex(CanonicalJson.bytes(unsignedConfig));

        byte[] tokenBytes = randomBytes(32);
        Map<String, Object> credential = new LinkedHashMap<>();
        credential.put("schema", "lightningflow.sdpn.session_credential.v1");
        credential.put("purpose", "halo_sdpn_dataplane_admission");
        credential.put("credential_id", credentialId);
        credential.put("session_id", sessionId);
        credential.put("tenant_id", TENANT_ID);
        credential.put("device_id", activation.deviceId);
        credential.put("halo_id", activation.activationId);
        credential.put("agent_node_id", node.nodeId);
        credential.put("config_version", 1);
        credential.put("session_config_sha256", configSha256);
        credential.put("token_sha256", CanonicalJson.sha256Hex(tokenBytes));
        credential.put("issued_at", issuedAt.toString());
        credential.put("expires_at", expiresAt);
        sign(credential);

        byte[] secretBytes = randomBytes(32);
        Map<String, Object> refresh = new LinkedHashMap<>();
        refresh.put("schema", "lightningflow.sdpn.refresh_capability.v1");
        refresh.put("purpose", "halo_sdpn_provider_refresh");
        String capabilityId = "cap-" + hex(12);
        refresh.put("capability_id", capabilityId);
        refresh.put("session_id", sessionId);
        refresh.put("tenant_id", TENANT_ID);
        refresh.put("device_id", activation.deviceId);
        refresh.put("halo_id", activation.activationId);
        refresh.put("agent_node_id", node.nodeId);
        refresh.put("config_version", 1);
        refresh.put("session_config_sha256", configSha256);
        refresh.put("management_endpoint", baseUrl + "/api/halo/sdpn/provider-refresh");
        refresh.put("management_tls_sha256", managementTlsSha256);
        refresh.put("secret_sha256", CanonicalJson.sha256Hex(secretBytes));
        refresh.put("issued_at", issuedAt.toString());
        refresh.put("expires_at", expiresAt);
        sign(refresh);

        Map<String, Object> dataplane = new LinkedHashMap<>();
        dataplane.put("envelope", credential);
        dataplane.put("token", b64(tokenBytes));
        Map<String, Object> refreshCapability = new LinkedHashMap<>();
        refreshCapability.put("envelope", refresh);
        refreshCapability.put("secret", b64(secretBytes));
        Map<String, Object> bundle = new LinkedHashMap<>();
        bundle.put("config", config);
        bundle.put("dataplaneCredential", dataplane);
        bundle.put("refreshCapability", refreshCapability);
        bundle.put("transportAssertion", transportAssertion(config, configSha256, (String) primary.get("transport"), node));
        answer.put("assignment", assignment);
        answer.put("runtimeBundle", bundle);
        IssuedSession issued = new IssuedSession(sessionId, activation.activationId, node, configSha256);
        issued.config = config;
        issued.capabilityId = capabilityId;
        issued.secretSha256 = CanonicalJson.sha256Hex(secretBytes);
        issued.refreshExpiresAt = Instant.parse(expiresAt);
        issuedSessions.put(sessionId, issued);
    }

    /**
     * The signed transport assertion of a session: bound to its config, its primary transport and,
     * for a direct session on port 443, the relay in front of its node (the endpoint its relay
     * tickets name) until the session expires.
     */
    private Map<String, Object> transportAssertion(Map<String, Object> config, String configSha256, String transport,
            Gateway node) {
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("schema", "lightningflow.sdpn.session_transport_assertion.v1");
        signed.put("purpose", "halo_sdpn_session_transport");
        signed.put("signing_key_id", signingKeyId);
        signed.put("session_config_sha256", configSha256);
        for (String key : Arrays.asList("tenant_id", "device_id", "session_id", "agent_node_id")) {
            signed.put(key, config.get(key));
        }
        // The session config carries no region, so the assertion binds none (JSON null).
        signed.put("selected_region_id", null);
        signed.put("primary_transport", transport);
        signed.put("issued_at", config.get("issued_at"));
        signed.put("expires_at", config.get("expires_at"));
        Map<String, Object> relay = null;
        if (transport.equals("lf-sdpn-tls") && node.endpoint.endsWith(":443")) {
            relay = new LinkedHashMap<>();
            relay.put("advertised_endpoint", node.endpoint.substring(0, node.endpoint.length() - 4).toLowerCase(Locale.ROOT) + ":443");
            relay.put("listener_profile", "default");
            relay.put("expires_at", config.get("expires_at"));
        }
        signed.put("relay_fallback", relay);
        return envelope(signed, signingKeyId);
    }

    /** {signed, signature}: the signed part with an ed25519 signature over its canonical JSON. */
    private Map<String, Object> envelope(Map<String, Object> signed, String keyId) {
        Map<String, Object> signature = new LinkedHashMap<>();
        signature.put("algorithm", "ed25519");
        signature.put("key_id", keyId);
        signature.put("value", b64(signBytes(CanonicalJson.bytes(signed))));
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("signed", signed);
        envelope.put("signature", signature);
        return envelope;
    }

    private Map<String, Object> signedEntitlement(Activation activation) {
        Entitlement entitlement = currentEntitlement(activation.accountId);
        boolean overlay = entitlement == null && (entitlement = uatGrant(activation)) != null;
        if (entitlement == null) {
            return null;
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("schema", "lightningflow.halo.backend_entitlement.v1");
        envelope.put("activation_id", activation.activationId);
        envelope.put("device_id", activation.deviceId);
        envelope.put("status", entitlement.status);
        envelope.put("product_id", entitlement.productId);
        envelope.put("expires_at", entitlement.expiresAt.toString());
        envelope.put("source", overlay ? "uat_device_overlay" : "google_play");
        envelope.put("features", Collections.singletonList("sdpn_vpn"));
        if (overlay) {
            envelope.put("uat_device_binding", uatBinding(activation));
        }
        envelope.put("issued_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        return sign(envelope);
    }

    /** The operator's UAT grant for a device that has proven its continuity, or null. */
    private Entitlement uatGrant(Activation activation) {
        Instant expiresAt = uatGrants.get(activation.accountId);
        if (expiresAt == null || !expiresAt.isAfter(Instant.now()) || activation.continuityChallengeId == null) {
            return null;
        }
        return new Entitlement("ent-uat-" + CanonicalJson.sha256Hex(activation.activationId).substring(0, 16),
                "halo_uat", "active", expiresAt);
    }

    /** What a UAT overlay entitlement is bound to: the account, the device and its continuity proof. */
    private Map<String, Object> uatBinding(Activation activation) {
        Account account = accountsById.get(activation.accountId);
        String attestation = "device-continuity-challenge\u0000" + activation.continuityChallengeId;
        Map<String, Object> binding = new LinkedHashMap<>();
        binding.put("account_sha256", CanonicalJson.sha256Hex(account.id));
        binding.put("app_account_subject_sha256", CanonicalJson.sha256Hex(account.subject));
        binding.put("device_sha256", CanonicalJson.sha256Hex("device\u0000" + activation.deviceId));
        binding.put("activation_sha256", CanonicalJson.sha256Hex("activation\u0000" + activation.activationId));
        binding.put("public_key_sha256", CanonicalJson.sha256Hex(activation.publicKeyPoint));
        binding.put("base_entitlement_id", "ent-none-" + account.id);
        binding.put("base_entitlement_version", 1);
        binding.put("base_entitlement_sha256", CanonicalJson.sha256Hex("ent-none-" + account.id));
        binding.put("attestation_id", activation.continuityChallengeId);
        binding.put("attestation_sha256", CanonicalJson.sha256Hex(attestation));
        binding.put("reason", "uat_device_continuity");
        binding.put("issuer_sha256", CanonicalJson.sha256Hex(baseUrl));
        return binding;
    }

    private Entitlement currentEntitlement(String accountId) {
        Entitlement entitlement = entitlements.get(accountId);
        return entitlement != null && entitlement.expiresAt.isAfter(Instant.now()) ? entitlement : null;
    }

    private Object inspect(Request request) {
        SessionRecord session = requireSession(request);
        JSONObject body = request.json();
        Activation activation = authenticateDevice(request, body, false);
        if (!activation.accountId.equals(session.accountId)) {
            throw new Reject(403, "halo_device_inspection_account_mismatch");
        }
        Account account = accountsById.get(session.accountId);
        Entitlement entitlement = currentEntitlement(account.id);
        boolean overlay = entitlement == null && (entitlement = uatGrant(activation)) != null;
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> effective = new LinkedHashMap<>();
        effective.put("entitlement_id", entitlement != null ? entitlement.id : "ent-none-" + account.id);
        effective.put("deployment_id", deploymentId);
        effective.put("tenant_id", TENANT_ID);
        effective.put("subject_kind", "account");
        effective.put("subject_id", account.id);
        effective.put("source", overlay ? "uat_device_overlay" : "google_play");
        effective.put("product_id", entitlement != null ? entitlement.productId : "none");
        effective.put("features", entitlement != null ? Collections.singletonList("sdpn_vpn") : Collections.emptyList());
        effective.put("status", entitlement != null ? entitlement.status : "inactive");
        effective.put("environment", uat ? "uat" : "production");
        effective.put("effective_at", activation.activatedAt.toString());
        effective.put("expires_at", entitlement != null ? entitlement.expiresAt.toString() : now.toString());
        effective.put("version", 1);
        Map<String, Object> inspection = new LinkedHashMap<>();
        inspection.put("schema", "lightningflow.halo.device_entitlement_inspection.v1");
        inspection.put("request_id", body.optString("request_id"));
        inspection.put("deployment_id", deploymentId);
        inspection.put("tenant_id", TENANT_ID);
        inspection.put("disposition", entitlement != null ? "entitled" : "not_entitled");
        inspection.put("base_entitlement_id", effective.get("entitlement_id"));
        inspection.put("base_entitlement_version", 1);
        inspection.put("base_entitlement_sha256", CanonicalJson.sha256Hex(CanonicalJson.bytes(effective)));
        inspection.put("provider_entitlement", effective);
        inspection.put("effective_entitlement", effective);
        inspection.put("account_sha256", CanonicalJson.sha256Hex(account.id));
        inspection.put("app_account_subject_sha256", CanonicalJson.sha256Hex(account.subject));
        inspection.put("session_sha256", CanonicalJson.sha256Hex(session.sessionId));
        inspection.put("device_sha256", CanonicalJson.sha256Hex("device\u0000" + activation.deviceId));
        inspection.put("activation_sha256", CanonicalJson.sha256Hex("activation\u0000" + activation.activationId));
        inspection.put("public_key_sha256", CanonicalJson.sha256Hex(activation.publicKeyPoint));
        inspection.put("observed_at", now.toString());
        inspection.put("expires_at", now.plus(Duration.ofMinutes(10)).toString());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("inspection", sign(inspection));
        return answer;
    }

    // ---------------------------------------------------------------------------------------
    // Regions (the app's built-in cities; sortOrder follows the list)

    private static final String REGION_CATALOGUE_VERSION = "2026-01";
    private static final Map<String, Object[]> REGIONS = new LinkedHashMap<>();

    static {
        REGIONS.put("au-syd", new Object[]{"Sydney", -33.8688, 151.2093, "se"});
        REGIONS.put("gb-lon", new Object[]{"London", 51.5072, -0.1276, "n"});
        REGIONS.put("us-lax", new Object[]{"Los Angeles", 34.0522, -118.2437, "w"});
        REGIONS.put("sg-sin", new Object[]{"Singapore", 1.3521, 103.8198, "s"});
        REGIONS.put("jp-tyo", new Object[]{"Tokyo", 35.6762, 139.6503, "e"});
        REGIONS.put("de-fra", new Object[]{"Frankfurt", 50.1109, 8.6821, "se"});
        REGIONS.put("us-ewr", new Object[]{"New York", 40.7128, -74.006, "e"});
        REGIONS.put("ca-yyz", new Object[]{"Toronto", 43.6532, -79.3832, "n"});
        REGIONS.put("br-gru", new Object[]{"São Paulo", -23.5558, -46.6396, "s"});
    }

    private Object regionSettings(Request request) {
        if (regionSettingsUnavailable) {
            throw new Reject(503, "halo_region_settings_unavailable");
        }
        JSONObject body = request.json();
        Activation activation = authenticateDevice(request, body, true);
        JSONObject requested = body.optJSONObject("requested_preference");
        if (requested != null) {
            Preference preference = readPreference(requested);
            if (preference.regionId != null && !REGIONS.containsKey(preference.regionId)) {
                throw new Reject(409, "region_unavailable");
            }
            activation.regionPreference = preference;
        }
        List<Object> regions = new ArrayList<>();
        int order = 0;
        for (Map.Entry<String, Object[]> entry : REGIONS.entrySet()) {
            Map<String, Object> region = new LinkedHashMap<>();
            region.put("regionId", entry.getKey());
            region.put("displayName", entry.getValue()[0]);
            region.put("mapLabel", entry.getValue()[0]);
            region.put("latitude", entry.getValue()[1]);
            region.put("longitude", entry.getValue()[2]);
            region.put("labelAnchor", entry.getValue()[3]);
            region.put("sortOrder", order++);
            regions.add(region);
        }
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("schema", "lightningflow.halo.region_settings.v1");
        settings.put("activation_id", activation.activationId);
        settings.put("device_id", activation.deviceId);
        settings.put("catalogue_version", REGION_CATALOGUE_VERSION);
        settings.put("preference", preferenceJson(activation.regionPreference != null ? activation.regionPreference : new Preference(null)));
        settings.put("available_region_ids", new ArrayList<>(REGIONS.keySet()));
        settings.put("regions", regions);
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        settings.put("issued_at", now.toString());
        settings.put("expires_at", now.plus(Duration.ofMinutes(10)).toString());
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("regionSettings", sign(settings));
        answer.put("entitlement", signedEntitlement(activation));
        return answer;
    }

    private Object regionPreference(Request request) {
        JSONObject body = request.json();
        Activation activation = authenticateDevice(request, body, false);
        JSONObject preference = body.optJSONObject("preference");
        if (preference == null) {
            throw new Reject(400, "halo_region_preference_invalid");
        }
        Preference applied = readPreference(preference);
        if (applied.regionId != null && !REGIONS.containsKey(applied.regionId)) {
            throw new Reject(409, "region_unavailable");
        }
        activation.regionPreference = applied;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("activationId", activation.activationId);
        answer.put("deviceId", activation.deviceId);
        answer.put("preference", preferenceJson(applied));
        return answer;
    }

    private static Preference readPreference(JSONObject json) {
        String mode = json.optString("mode");
        if (mode.equals("automatic") && !json.has("regionId")) {
            return new Preference(null);
        }
        Object regionId = json.opt("regionId");
        if (mode.equals("manual") && regionId instanceof String) {
            return new Preference((String) regionId);
        }
        throw new Reject(400, "halo_region_preference_invalid");
    }

    private static Map<String, Object> preferenceJson(Preference preference) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("mode", preference.regionId == null ? "automatic" : "manual");
        if (preference.regionId != null) {
            json.put("regionId", preference.regionId);
        }
        return json;
    }

    // ---------------------------------------------------------------------------------------
    // Relay tickets and runtime evidence

    /** A signed one-use ticket for the relay in front of the session's node (ports 443 only). */
    private Object relayTicket(Request request) {
        JSONObject body = request.json();
        Activation activation = authenticateDevice(request, body, true);
        IssuedSession session = issuedSessions.get(body.optString("session_id"));
        String role = body.optString("listener_role");
        if (session == null || !session.activationId.equals(activation.activationId)
                || !(role.equals("gateway_control") || role.equals("sstp_packet"))) {
            throw new Reject(404, "halo_relay_session_unknown");
        }
        String endpoint = session.node.endpoint;
        if (!endpoint.endsWith(":443")) {
            throw new Reject(409, "halo_relay_unavailable");
        }
        String host = endpoint.substring(0, endpoint.length() - 4);
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("schema", "lightningflow.sdpn.cloudflare_relay_endpoint_ticket.v1");
        signed.put("purpose", "halo_sdpn_cloudflare_relay_endpoint_open");
        String keyId = relayTicketKeyId != null ? relayTicketKeyId : signingKeyId;
        signed.put("signing_key_id", keyId);
        signed.put("ticket_id", hex(16));
        signed.put("relay_id", "relay-" + CanonicalJson.sha256Hex(host).substring(0, 16));
        signed.put("connection_scope_id", session.sessionId);
        signed.put("tenant_id", TENANT_ID);
        signed.put("device_id", activation.deviceId);
        signed.put("halo_id", activation.activationId);
        signed.put("node_id", session.node.nodeId);
        signed.put("listener_role", role);
        signed.put("listener_id", "cfwss-" + (role.equals("gateway_control") ? "control" : "packet") + "-"
                + CanonicalJson.sha256Hex(session.node.nodeId + "\u0000" + role).substring(0, 24));
        signed.put("advertised_endpoint", endpoint);
        signed.put("max_uses", 1);
        signed.put("issued_at", issuedAt.toString());
        signed.put("expires_at", issuedAt.plus(relayTicketLifetime).toString());
        Map<String, Object> ticket = envelope(signed, keyId);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("relay_url", "wss://" + host + "/v1/relay");
        answer.put("ticket", ticket);
        return answer;
    }

    /**
     * Runtime protection evidence (lightningflow.halo.protection_evidence.v3) for a session this
     * stand-in issued: acknowledged with its sequence and the SHA-256 of the bytes received.
     */
    private Object protectionEvidence(Request request) {
        JSONObject body = request.json();
        if ("examplecorp.halo.protection_evidence.v2".equals(body.optString("schema"))) {
            return empiricalProtection(request, body);
        }
        if (!"lightningflow.halo.protection_evidence.v3".equals(body.optString("schema"))) {
            throw new Reject(422, "halo_protection_evidence_unsupported");
        }
        Activation activation = authenticateDevice(request, body, true);
        IssuedSession session = issuedSessions.get(body.optString("session_id"));
        if (session == null || !session.activationId.equals(activation.activationId)
                || !session.configSha256.equals(body.optString("session_config_sha256"))
                || !"runtime_enforced_v1".equals(body.optString("evidence_basis"))) {
            throw new Reject(409, "halo_protection_evidence_binding_invalid");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("accepted", true);
        answer.put("evidenceBasis", "runtime_enforced_v1");
        answer.put("deviceId", activation.deviceId);
        answer.put("sequence", body.optLong("sequence"));
        answer.put("requestSha256", CanonicalJson.sha256Hex(request.body));
        return answer;
    }

    /**
     * The management channel's provider refresh: the session's refresh capability (id and
     * secret) renews the session for another hour.
     */
    private Object providerRefresh(Request request) {
        JSONObject body = request.json();
        IssuedSession session = issuedSessions.get(body.optString("session_id"));
        String secret = body.optString("secret", "");
        byte[] secretBytes;
        try {
            secretBytes = Base64.getUrlDecoder().decode(secret);
        } catch (IllegalArgumentException e) {
            throw new Reject(401, "sdpn_refresh_capability_invalid");
        }
        if (session == null || !session.activationId.equals(body.optString("activation_id"))
                || !body.optString("capability_id").equals(session.capabilityId)
                || !CanonicalJson.sha256Hex(secretBytes).equals(session.secretSha256)
                || !session.refreshExpiresAt.isAfter(Instant.now())) {
            throw new Reject(401, "sdpn_refresh_capability_invalid");
        }
        session.refreshExpiresAt = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Duration.ofHours(1));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("session_id", session.sessionId);
        answer.put("capability_id", session.capabilityId);
        answer.put("expires_at", session.refreshExpiresAt.toString());
        return answer;
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static boolean verifyDeviceSignature(PublicKey key, byte[] data, String header) {
        if (!header.startsWith("p256-sha256:")) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(Base64.getUrlDecoder().decode(header.substring("p256-sha256:".length())));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static byte[] read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------------------------------
    // Empirical validation (an assignment that is not runtime-enforced)

    private static final List<String> PHASES = Arrays.asList("baseline", "kill_switch", "reconnect");
    private static final Duration PHASE_WINDOW = Duration.ofSeconds(6);
    private static final Duration DECISION_LIFETIME = Duration.ofSeconds(60);

    /**
     * An empirical request of the given schema from an activated device, for a session issued to
     * it under the config it names; the transaction is opened by its first phase.
     */
    private Transaction transaction(Request request, JSONObject body, String schema, boolean open) {
        if (!schema.equals(body.optString("schema"))) {
            throw new Reject(422, "halo_empirical_schema_invalid");
        }
        Activation activation = authenticateDevice(request, body, true);
        IssuedSession session = issuedSessions.get(body.optString("session_id"));
        if (session == null || !session.activationId.equals(activation.activationId)
                || !session.configSha256.equals(body.optString("session_config_sha256")) || witness == null) {
            throw new Reject(409, "halo_empirical_session_invalid");
        }
        String id = body.optString("transaction_id");
        Transaction transaction = transactions.get(id);
        if (transaction == null && open && !id.isEmpty()) {
            transaction = new Transaction(id, activation, session.sessionId);
            transactions.put(id, transaction);
        }
        if (transaction == null || transaction.activation != activation) {
            throw new Reject(404, "halo_empirical_transaction_unknown");
        }
        transaction.session = session;
        return transaction;
    }

    private static Map<String, Object> empiricalAnswer(Transaction transaction, JSONObject body, String operation) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("authenticated", true);
        answer.put("operation", operation);
        answer.put("activationId", transaction.activation.activationId);
        answer.put("deviceId", transaction.activation.deviceId);
        answer.put("assignmentId", body.optString("assignment_id"));
        answer.put("requestSequence", body.optLong("sequence"));
        return answer;
    }

    /** SHA-256 of the canonical config without its per-issue fields. */
    private static String policyBinding(Map<String, Object> config) {
        Map<String, Object> bound = new LinkedHashMap<>(config);
        bound.keySet().removeAll(Arrays.asList("config_version", "expires_at", "issued_at", "key_material_ref", "session_id", "signature"));
        return CanonicalJson.sha256Hex(CanonicalJson.bytes(bound));
    }

    private static String unsignedSha256(Map<String, Object> document) {
        Map<String, Object> unsigned = new LinkedHashMap<>(document);
        unsigned.remove("signature");
        return CanonicalJson.sha256Hex(CanonicalJson.bytes(unsigned));
    }

    /** A phase's signed challenge, handed to the witness first; each phase once per transaction. */
    private Object empiricalPhase(Request request) {
        JSONObject body = request.json();
        Transaction transaction = transaction(request, body, "examplecorp.halo.public_empirical_phase.v1", true);
        String phase = body.optString("phase");
        if (!PHASES.contains(phase) || transaction.phases.containsKey(phase)) {
            throw new Reject(409, "halo_empirical_phase_invalid");
        }
        IssuedSession session = transaction.session;
        Activation activation = transaction.activation;
        Instant issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Instant starts = issuedAt.plusMillis(200);
        Map<String, Object> probeIds = new LinkedHashMap<>();
        probeIds.put("ipv4", hex(16));
        probeIds.put("ipv6", hex(16));
        Map<String, Object> hostnames = new LinkedHashMap<>();
        hostnames.put("ipv4", witness.hostName);
        hostnames.put("ipv6", witness.hostName);
        String dnsProbeId = hex(16);
        Map<String, Object> challenge = new LinkedHashMap<>();
        challenge.put("schema", "examplecorp.sdpn.cloudflare_empirical_challenge.v3");
        challenge.put("purpose", "halo_sdpn_cloudflare_empirical_challenge");
        challenge.put("node_key_id", "node-" + session.node.nodeId);
        challenge.put("witness_key_id", witness.keyId);
        challenge.put("transaction_id", transaction.id);
        challenge.put("network_epoch_id", transaction.networkEpochId);
        challenge.put("phase", phase);
        challenge.put("device_id", activation.deviceId);
        challenge.put("tenant_id", TENANT_ID);
        challenge.put("halo_id", activation.activationId);
        challenge.put("agent_node_id", session.node.nodeId);
        challenge.put("session_id", session.sessionId);
        challenge.put("selected_egress_node", session.node.nodeId);
        challenge.put("policy_binding_sha256", policyBinding(session.config));
        challenge.put("challenge_id", "chl-" + hex(12));
        challenge.put("witness_id", witness.witnessId);
        challenge.put("challenge_nonce", hex(16));
        challenge.put("issued_at", issuedAt.toString());
        challenge.put("window_started_at", starts.toString());
        challenge.put("window_ends_at", starts.plus(PHASE_WINDOW).toString());
        challenge.put("expires_at", starts.plus(PHASE_WINDOW).plusSeconds(30).toString());
        challenge.put("phase_sequence", transaction.phases.size() + 1);
        challenge.put("dns_probe_id", dnsProbeId);
        challenge.put("dns_query_name", dnsProbeId + "." + witness.hostName);
        challenge.put("dns_witness_hostname", witness.hostName);
        challenge.put("route_probe_ids", probeIds);
        challenge.put("route_probe_hostnames", hostnames);
        challenge.put("mac_provider_key_id", activation.providerKeyId);
        sign(challenge);
        witness.expect(challenge);
        transaction.phases.put(phase, new Phase(challenge, session));
        Map<String, Object> routeUrls = new LinkedHashMap<>();
        routeUrls.put("ipv4", "https://" + witness.hostName + "/v3/route/" + probeIds.get("ipv4"));
        routeUrls.put("ipv6", "https://" + witness.hostName + "/v3/route/" + probeIds.get("ipv6"));
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("challenge", challenge);
        command.put("dohUrl", "https://" + witness.hostName + "/dns-query");
        command.put("routeUrls", routeUrls);
        Map<String, Object> answer = empiricalAnswer(transaction, body, "phase");
        answer.put("phaseCommand", command);
        return answer;
    }

    /** The device's signed counter evidence for a phase, bound to its challenge and provider key. */
    private Object empiricalEvidence(Request request) {
        JSONObject body = request.json();
        Transaction transaction = transaction(request, body, "examplecorp.halo.public_empirical_provider_evidence.v1", false);
        Phase phase = transaction.phases.get(body.optString("phase"));
        JSONObject evidence = body.optJSONObject("provider_evidence");
        JSONObject signed = evidence != null ? evidence.optJSONObject("signed") : null;
        JSONObject signature = evidence != null ? evidence.optJSONObject("signature") : null;
        String keyId = transaction.activation.providerKeyId;
        if (phase == null || phase.evidence != null || signed == null || signature == null || keyId == null
                || !phase.challenge.get("challenge_id").equals(signed.optString("challenge_id"))
                || !unsignedSha256(phase.challenge).equals(signed.optString("challenge_sha256"))
                || !keyId.equals(signed.optString("provider_key_id")) || !keyId.equals(signature.optString("key_id"))
                || !"ed25519".equals(signature.optString("algorithm")) || signed.optJSONObject("counters") == null) {
            throw new Reject(409, "halo_empirical_evidence_binding_invalid");
        }
        phase.evidence = signed;
        return empiricalAnswer(transaction, body, "provider_evidence");
    }

    /**
     * A phase's result: verified when the device's evidence is in and agrees with what the witness
     * saw (both route probes and the DNS probe in a stable phase; none of them, and every probe
     * dropped, under the kill switch).
     */
    private Object empiricalFinalize(Request request) {
        JSONObject body = request.json();
        Transaction transaction = transaction(request, body, "examplecorp.halo.public_empirical_finalize_phase.v1", false);
        String name = body.optString("phase");
        Phase phase = transaction.phases.get(name);
        if (phase == null) {
            throw new Reject(409, "halo_empirical_phase_invalid");
        }
        Map<?, ?> probeIds = (Map<?, ?>) phase.challenge.get("route_probe_ids");
        boolean ipv4 = witness.answered((String) probeIds.get("ipv4"));
        boolean ipv6 = witness.answered((String) probeIds.get("ipv6"));
        boolean dns = witness.answered((String) phase.challenge.get("dns_probe_id"));
        boolean stable = !name.equals("kill_switch");
        List<String> missing = new ArrayList<>();
        if (phase.evidence == null) {
            missing.add("android");
        }
        if (stable && !(ipv4 && ipv6 && dns)) {
            missing.add("witness");
        }
        phase.status = "evidence_pending";
        if (missing.isEmpty()) {
            JSONObject counters = phase.evidence.optJSONObject("counters");
            boolean held = stable
                    ? counters.optLong("route_ipv4_forwarded") > 0 && counters.optLong("route_ipv6_forwarded") > 0
                            && counters.optLong("dns_forwarded") > 0
                    : !ipv4 && !ipv6 && !dns && counters.optLong("kill_route_ipv4_dropped") > 0
                            && counters.optLong("kill_route_ipv6_dropped") > 0 && counters.optLong("kill_dns_dropped") > 0;
            phase.status = held && counters.optLong("external_dns_passed") == 0 ? "evidence_verified" : "evidence_rejected";
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("transaction_id", transaction.id);
        result.put("phase", name);
        result.put("status", phase.status);
        result.put("missing_evidence", missing);
        Map<String, Object> answer = empiricalAnswer(transaction, body, "finalize_phase");
        answer.put("phaseResult", result);
        return answer;
    }

    /** The composite receipt of a transaction whose three phases are verified. */
    private Object empiricalReceipt(Request request) {
        JSONObject body = request.json();
        Transaction transaction = transaction(request, body, "examplecorp.halo.public_empirical_receipt.v1", false);
        List<Object> evidences = new ArrayList<>();
        for (String name : PHASES) {
            Phase phase = transaction.phases.get(name);
            if (phase == null || !"evidence_verified".equals(phase.status)) {
                throw new Reject(409, "halo_empirical_receipt_incomplete");
            }
            evidences.add(CanonicalJson.toMap(phase.evidence));
        }
        Phase baseline = transaction.phases.get("baseline");
        Phase reconnect = transaction.phases.get("reconnect");
        Activation activation = transaction.activation;
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        // Every phase verified: the routes and DNS in the stable phases, nothing out under the
        // kill switch, and the path again on the reconnected session.
        Map<String, Object> evidence = new LinkedHashMap<>();
        for (String flag : new String[]{"route_ipv4_verified", "route_ipv6_verified", "dns_path_verified", "dns_leak_absence_verified",
                "kill_switch_verified", "reconnect_verified"}) {
            evidence.put(flag, true);
        }
        Map<String, Object> receipt = new LinkedHashMap<>();
        receipt.put("schema", "examplecorp.sdpn.cloudflare_empirical_android_composite_receipt.v4");
        receipt.put("purpose", "halo_sdpn_cloudflare_empirical_android_receipt");
        receipt.put("receipt_id", "rcpt-" + hex(12));
        receipt.put("node_key_id", baseline.challenge.get("node_key_id"));
        receipt.put("witness_key_id", witness.keyId);
        receipt.put("witness_scope", "route_and_dns");
        receipt.put("transaction_id", transaction.id);
        receipt.put("network_epoch_id", transaction.networkEpochId);
        receipt.put("device_id", activation.deviceId);
        receipt.put("tenant_id", TENANT_ID);
        receipt.put("halo_id", activation.activationId);
        receipt.put("agent_node_id", reconnect.session.node.nodeId);
        receipt.put("selected_egress_node", reconnect.session.node.nodeId);
        receipt.put("reconnect_session_id", reconnect.session.sessionId);
        receipt.put("reconnect_session_config_sha256", reconnect.session.configSha256);
        receipt.put("baseline_session_id", baseline.session.sessionId);
        receipt.put("baseline_session_config_sha256", baseline.session.configSha256);
        receipt.put("policy_binding_sha256", baseline.challenge.get("policy_binding_sha256"));
        receipt.put("phase_evidence_sha256", CanonicalJson.sha256Hex(CanonicalJson.bytes(evidences)));
        receipt.put("absence_evidence_sources", Arrays.asList("android", "witness"));
        receipt.put("full_protection_verified", true);
        receipt.put("evidence", evidence);
        receipt.put("validated_at", now.toString());
        receipt.put("expires_at", now.plus(Duration.ofHours(1)).toString());
        receipt.put("witness_id", witness.witnessId);
        receipt.put("issued_at", now.toString());
        receipt.put("endpoint_platform", "android");
        receipt.put("provider_key_id", activation.providerKeyId);
        receipt.put("public_egress_ipv4", baseline.evidence.optString("public_egress_ipv4"));
        receipt.put("public_egress_ipv6", baseline.evidence.optString("public_egress_ipv6"));
        receipt.put("limitations", Collections.emptyList());
        sign(receipt);
        Map<String, Object> answer = empiricalAnswer(transaction, body, "receipt");
        answer.put("receipt", receipt);
        return answer;
    }

    /**
     * Protection evidence v2: a receipt this stand-in signed for the device, the session it names,
     * and a provider proof signed by the provider key the device named in its sync; answered with
     * a signed protection decision bound to the request.
     */
    private Object empiricalProtection(Request request, JSONObject body) {
        Activation activation = authenticateDevice(request, body, true);
        JSONObject protection = body.optJSONObject("protection");
        JSONObject receipt = body.optJSONObject("empirical_receipt");
        JSONObject proof = body.optJSONObject("provider_proof");
        IssuedSession session = protection != null ? issuedSessions.get(protection.optString("session_id")) : null;
        String receiptSha256 = receipt != null ? CanonicalJson.sha256Hex(CanonicalJson.bytes(CanonicalJson.toMap(receipt))) : null;
        if (session == null || receipt == null || proof == null || !isSignedByDeployment(receipt)
                || !session.activationId.equals(activation.activationId)
                || !session.configSha256.equals(protection.optString("session_config_sha256"))
                || !activation.deviceId.equals(receipt.optString("device_id"))
                || !receipt.optString("receipt_id").equals(protection.optString("empirical_receipt_id"))
                || !receiptSha256.equals(protection.optString("empirical_receipt_sha256"))
                || !Instant.parse(receipt.optString("expires_at")).isAfter(Instant.now())
                || !providerProofValid(proof, activation.providerKeyId)) {
            throw new Reject(409, "halo_protection_evidence_binding_invalid");
        }
        boolean cloaked = true;
        for (String flag : new String[]{"tunnel_authenticated", "route_ipv4_verified", "route_ipv6_verified", "dns_verified",
                "policy_verified", "egress_ipv4_verified", "egress_ipv6_verified", "leak_free_verified", "reconnect_verified",
                "counters_advancing"}) {
            cloaked &= protection.optBoolean(flag);
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        Map<String, Object> decision = new LinkedHashMap<>();
        decision.put("schema", "examplecorp.halo.protection_decision.v1");
        decision.put("activation_id", activation.activationId);
        decision.put("device_id", activation.deviceId);
        decision.put("assignment_id", protection.optString("assignment_id"));
        decision.put("session_id", session.sessionId);
        decision.put("session_config_sha256", session.configSha256);
        decision.put("empirical_receipt_id", receipt.optString("receipt_id"));
        decision.put("empirical_receipt_sha256", receiptSha256);
        decision.put("protection_state", cloaked ? "cloaked" : "exposed");
        decision.put("kill_switch_state", protection.optString("kill_switch_state"));
        decision.put("green_eligible", cloaked);
        decision.put("evidence_sequence", body.optLong("sequence"));
        decision.put("evidence_request_sha256", CanonicalJson.sha256Hex(request.body));
        decision.put("issued_at", now.toString());
        decision.put("expires_at", now.plus(DECISION_LIFETIME).toString());
        sign(decision);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("accepted", true);
        answer.put("deviceId", activation.deviceId);
        answer.put("protectionDecision", decision);
        return answer;
    }

    /** The provider proof is signed by the key whose id the device named (provider-ed25519-<sha256>). */
    private static boolean providerProofValid(JSONObject proof, String providerKeyId) {
        try {
            byte[] key = Base64.getUrlDecoder().decode(proof.getString("provider_public_key_raw_b64url"));
            JSONObject signed = proof.getJSONObject("signed");
            String signature = proof.getString("signature");
            if (providerKeyId == null || !providerKeyId.equals("provider-ed25519-" + CanonicalJson.sha256Hex(key))
                    || !providerKeyId.equals(signed.optString("key_identifier")) || !signature.startsWith("ed25519:")) {
                return false;
            }
            new Ed25519Verify(key).verify(Base64.getUrlDecoder().decode(signature.substring(8)), CanonicalJson.bytes(CanonicalJson.toMap(signed)));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Unpadded base64url of count random bytes. */
    private String token(int count) {
        return b64(randomBytes(count));
    }

    private String hex(int count) {
        StringBuilder hex = new StringBuilder();
        for (byte b : randomBytes(count)) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static final class Request {
        final String method;
        final String path;
        final URI uri;
        final byte[] body;
        final String authorization;
        final String deviceSignature;

        Request(String method, String path, URI uri, byte[] body, String authorization, String deviceSignature) {
            this.method = method;
            this.path = path;
            this.uri = uri;
            this.body = body;
            this.authorization = authorization;
            this.deviceSignature = deviceSignature;
        }

        JSONObject json() {
            try {
                return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new Reject(400, "halo_request_invalid");
            }
        }
    }

    /** An error answer: the HTTP status and {"ok":false,"error":code}. */
    private static final class Reject extends RuntimeException {
        final int status;
        final String code;
        final Long retryAfter;

        Reject(int status, String code) {
            this(status, code, null);
        }

        Reject(int status, String code, Long retryAfter) {
            super(code);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }

    private static final class Account {
        final String id;
        final String email;
        final String subject;
        final Map<String, PasskeyVerifier.Credential> passkeys = new HashMap<>();

        Account(String id, String email, String subject) {
            this.id = id;
            this.email = email;
            this.subject = subject;
        }
    }

    private static final class SessionRecord {
        final String token;
        final String accountId;
        final String sessionId;
        final Instant expiresAt;

        SessionRecord(String token, String accountId, String sessionId, Instant expiresAt) {
            this.token = token;
            this.accountId = accountId;
            this.sessionId = sessionId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class PendingLink {
        final String email;
        final Instant expiresAt;

        PendingLink(String email, Instant expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Activation {
        final String activationId;
        final String accountId;
        final String deviceId;
        final PublicKey publicKey;
        /** The public key the device registered (its uncompressed point), as sent. */
        final byte[] publicKeyPoint;
        final Instant activatedAt;
        final String clientVersion;
        final Map<String, Long> sequences = new HashMap<>();
        Preference regionPreference;
        /** The empirical provider key the device named in its last sync (current_session_status). */
        String providerKeyId;
        /** The continuity challenge this device last proved, or null. */
        String continuityChallengeId;

        Activation(String activationId, String accountId, String deviceId, PublicKey publicKey, byte[] publicKeyPoint,
                Instant activatedAt, String clientVersion) {
            this.activationId = activationId;
            this.accountId = accountId;
            this.deviceId = deviceId;
            this.publicKey = publicKey;
            this.publicKeyPoint = publicKeyPoint;
            this.activatedAt = activatedAt;
            this.clientVersion = clientVersion;
        }
    }

    private static final class Entitlement {
        final String id;
        final String productId;
        final String status;
        final Instant expiresAt;

        Entitlement(String id, String productId, String status, Instant expiresAt) {
            this.id = id;
            this.productId = productId;
            this.status = status;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Challenge {
        final String id;
        final String kind;
        final String secret;
        final Instant issuedAt = Instant.now();
        String userId;
        Map<String, Object> payload;
        String activationId;
        /** The device a continuity challenge is bound to. */
        String deviceId;
        String sessionToken;

        Challenge(String id, String kind, String secret) {
            this.id = id;
            this.kind = kind;
            this.secret = secret;
        }
    }

    private static final class Preference {
        final String regionId;

        Preference(String regionId) {
            this.regionId = regionId;
        }
    }

    private static final class Gateway {
        final String endpoint;
        final String nodeId;
        final String tlsSha256;
        final List<String> dnsServers;
        final List<String> endpointAddresses;

        Gateway(String endpoint, String nodeId, String tlsSha256, List<String> dnsServers, List<String> endpointAddresses) {
            this.endpoint = endpoint;
            this.nodeId = nodeId;
            this.tlsSha256 = tlsSha256;
            this.dnsServers = dnsServers;
            this.endpointAddresses = endpointAddresses;
        }
    }

    private static final class Transaction {
        final String id;
        final Activation activation;
        final String networkEpochId;
        final Map<String, Phase> phases = new LinkedHashMap<>();
        IssuedSession session;

        Transaction(String id, Activation activation, String networkEpochId) {
            this.id = id;
            this.activation = activation;
            this.networkEpochId = networkEpochId;
        }
    }

    private static final class Phase {
        final Map<String, Object> challenge;
        final IssuedSession session;
        JSONObject evidence;
        String status;

        Phase(Map<String, Object> challenge, IssuedSession session) {
            this.challenge = challenge;
            this.session = session;
        }
    }

    private static final class IssuedSession {
        final String sessionId;
        final String activationId;
        final Gateway node;
        final String configSha256;
        Map<String, Object> config;
        String capabilityId;
        String secretSha256;
        Instant refreshExpiresAt;

        IssuedSession(String sessionId, String activationId, Gateway node, String configSha256) {
            this.sessionId = sessionId;
            this.activationId = activationId;
            this.node = node;
            this.configSha256 = configSha256;
        }
    }
}
