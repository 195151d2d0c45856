package app.halo;

import app.halo.session.AccountBinding;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.lifecycle.t0_2;

import app.common.util.AppUtils;
import app.emoji.HaloUtils;
import app.halo.common.HaloSupportUtils;
import app.halo.session.Session;
import app.protection.EmpiricalCodec;

import clock.AllowedOrigins;
import clock.AndroidPlatform;
import clock.ContinuityCodec;
import clock.Deployment;
import clock.DeploymentDefaults;
import clock.DeploymentVerifier;
import clock.VerifiedEntitlement;
import clock.VerifiedUatDeviceBinding;

import functions.Action;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.BlankChecker;

/**
 * The Halo backend client. It resolves the signed deployment named by the deployment setting
 * (DeploymentDefaults), signs the app's account and device requests and checks every answer it
 * hands on. Account requests carry the session's bearer token; device requests carry the device
 * id, a per-purpose sequence and a P-256 signature by the device key over the exact body bytes.
 * Bodies are canonical JSON, so a request digest is the SHA-256 of what was sent.
 *
 * Calls block: run them off the UI thread.
 */
public final class ApiClient {
    /** A region id: two lowercase letters, a hyphen, three lowercase letters or digits. */
    public static final BlankChecker REGION_PATTERN = new BlankChecker("^[a-z]{2}-[a-z0-9]{3}$");
    /** A server error code, optionally with a ":detail" suffix. */
    public static final h4.e CODE_PATTERN = new h4.e("^[a-z][a-z0-9_]{0,95}(:[A-Za-z0-9_.-]{1,64})?$");

    public static final String DEVICE_SIGNATURE_HEADER = "X-Halo-Device-Signature";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    /** A cached deployment is fetched again this long before it expires. */
    private static final long DEPLOYMENT_REFRESH_MARGIN_SECONDS = 60L;
    private static final Pattern MAGIC_LINK_TOKEN = Pattern.compile("^[A-Za-z0-9_-]{43}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]{1,64}@[^@\\s.]+(\\.[^@\\s.]+)+$");

    public final DeploymentVerifier config;
    public final AndroidPlatform platform;
    public final Context context;
    /** Supplies the stored kill switch choice, sent with a device sync that names none. */
    public final Action killSwitchEnabled;
    public final DeviceKeyStore deviceKeyStore;

    private Deployment cachedDeployment;
    private String cachedSource;

    public ApiClient(DeploymentVerifier verifier, AndroidPlatform platform, Context context, Action killSwitchEnabled) {
        this.config = verifier;
        this.platform = platform;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.killSwitchEnabled = killSwitchEnabled;
        this.deviceKeyStore = new DeviceKeyStore(platform);
    }

    // ---------------------------------------------------------------------------------------
    // Deployment

    /**
     * The verified deployment. It is fetched from the deployment setting's URL (over the
     * underlying network when a VPN service is given), checked against the setting's key, and
     * reused until shortly before it expires or the setting changes.
     */
    public Deployment resolveDeployment(VpnService vpnService) {
        SharedPreferences setting = context.getSharedPreferences(DeploymentDefaults.PREFERENCES, Context.MODE_PRIVATE);
        String url = setting.getString(DeploymentDefaults.KEY_URL, DeploymentDefaults.DEPLOYMENT_URL);
        String key = setting.getString(DeploymentDefaults.KEY_VERIFICATION_KEY, DeploymentDefaults.VERIFICATION_KEY);
        String source = url + "\n" + key;
        Instant now = Instant.now();
        synchronized (this) {
            if (cachedDeployment != null && source.equals(cachedSource)
                    && cachedDeployment.expiresAt.isAfter(now.plusSeconds(DEPLOYMENT_REFRESH_MARGIN_SECONDS))) {
                return cachedDeployment;
            }
        }
        byte[] trustedKey;
        try {
            trustedKey = Base64.getUrlDecoder().decode(key);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("halo_deployment_key_invalid", e);
        }
        // Without a 32-byte key no deployment could verify, so none is fetched.
        if (trustedKey.length != 32) {
            throw new IllegalArgumentException("halo_deployment_key_invalid");
        }
        JSONObject document = exchange("GET", url, null, null, false, vpnService);
        Deployment deployment = config.verifyDeployment(document, trustedKey, Instant.now());
        synchronized (this) {
            cachedDeployment = deployment;
            cachedSource = source;
        }
        return deployment;
    }

    // ---------------------------------------------------------------------------------------
    // Request primitives

    /** POSTs a device request (body as canonical JSON, signed by the device key). */
    public JSONObject postJson(String url, Map body, VpnService vpnService) {
        return exchange("POST", url, body, null, true, vpnService);
    }

    /**
     * POSTs a device request like postJson and also returns the lowercase hex SHA-256 of the
     * exact bytes sent.
     */
    public Pair<JSONObject, String> postJsonWithDigest(String url, Map body, VpnService vpnService) {
        JSONObject response = exchange("POST", url, body, null, true, vpnService);
        return new Pair<>(response, EmpiricalCodec.sha256Hex(canonicalBytes(body)));
    }

    /** An account request with the session's bearer token; a null body sends none. */
    public JSONObject requestJson(String method, String url, String bearerToken, JSONObject body, VpnService vpnService) {
        return exchange(method, url, body != null ? HaloSupportUtils.jsonObjectToMap(body) : null, bearerToken, false, vpnService);
    }

    /** requestJson with Kotlin-style defaults: mask bit 3 drops the body, bit 4 the VPN service. */
    public static JSONObject requestJson(ApiClient client, String method, String url, String bearerToken,
            JSONObject body, VpnService vpnService, int mask) {
        return client.requestJson(method, url, bearerToken, (mask & 8) != 0 ? null : body,
                (mask & 16) != 0 ? null : vpnService);
    }

    // ---------------------------------------------------------------------------------------
    // Sign-in

    /** Asks the backend to mail a sign-in link to the address. */
    public void sendMagicLink(Deployment deployment, String email) {
        String address = email.trim();
        if (!EMAIL.matcher(address).matches() || address.length() > 254) {
            throw new IllegalArgumentException("halo_magic_link_email_invalid");
        }
        JSONObject body = accountRequest("lightningflow.halo.magic_link_request.v1", "email", address);
        JSONObject response = requestJson("POST", deployment.accountUrl + "/magic-link", null, body, null);
        if (!response.optBoolean("ok")) {
            throw new HaloException("halo_api_response_invalid", null);
        }
    }

    /**
     * The token of a sign-in link, which must be {baseUrl}/magic-link?token=<43 base64url
     * characters> on the deployment's own origin.
     */
    public static String parseMagicLinkToken(Deployment deployment, URI link) {
        URI base = URI.create(deployment.baseUrl);
        if (!Objects.equals(link.getScheme(), base.getScheme()) || !Objects.equals(link.getHost(), base.getHost())
                || link.getPort() != base.getPort()) {
            throw new IllegalArgumentException("halo_magic_link_origin_invalid");
        }
        String basePath = base.getRawPath() == null ? "" : base.getRawPath();
        String query = link.getRawQuery();
        if (link.getRawUserInfo() != null || link.getRawFragment() != null
                || !(basePath + "/magic-link").equals(link.getRawPath())
                || query == null || !query.startsWith("token=") || query.indexOf('&') >= 0) {
            throw new IllegalArgumentException("halo_magic_link_shape_invalid");
        }
        String token = query.substring("token=".length());
        if (!MAGIC_LINK_TOKEN.matcher(token).matches()) {
            throw new IllegalArgumentException("halo_magic_link_token_invalid");
        }
        return token;
    }

    public Session completeMagicLink(Deployment deployment, String token) {
        JSONObject body = accountRequest("lightningflow.halo.magic_link_completion.v1", "token", token);
        return readSession(requestJson("POST", deployment.accountUrl + "/magic-link/complete", null, body, null));
    }

    /** The app-review account's username and password sign-in. */
    public Session signInWithPassword(Deployment deployment, String username, String password) {
        JSONObject body = accountRequest("lightningflow.halo.app_review_sign_in.v1",
                "username", username, "password", password);
        return readSession(requestJson("POST", deployment.accountUrl + "/app-review/sign-in", null, body, null));
    }

    public GoogleSignInChallenge startGoogleSignIn(Deployment deployment) {
        JSONObject response = requestJson("POST", deployment.accountUrl + "/google/challenge", null,
                accountRequest("lightningflow.halo.google_sign_in_challenge_request.v1"), null);
        return new GoogleSignInChallenge(requireId(response, "challenge_id"), requireId(response, "nonce"));
    }

    public Session completeGoogleSignIn(Deployment deployment, String challengeId, String idToken) {
        JSONObject body = accountRequest("lightningflow.halo.google_sign_in_completion.v1",
                "challenge_id", challengeId, "id_token", idToken);
        return readSession(requestJson("POST", deployment.accountUrl + "/google/complete", null, body, null));
    }

    /** WebAuthn creation options for a new account's passkey. */
    public PasskeyChallenge requestPasskeyRegistration(Deployment deployment) {
        return requestPasskeyOptions(deployment, "registration");
    }

    /** WebAuthn request options for signing in with a passkey. */
    public PasskeyChallenge requestPasskeyAuth(Deployment deployment) {
        return requestPasskeyOptions(deployment, "authentication");
    }

    /** Hands the authenticator's response JSON to the backend; ceremony is "registration" or "authentication". */
    public Session completePasskey(Deployment deployment, String ceremony, String challengeId, String responseJson) {
        if (!ceremony.equals("registration") && !ceremony.equals("authentication")) {
            throw new IllegalArgumentException("halo_passkey_ceremony_invalid");
        }
        JSONObject body = accountRequest("lightningflow.halo.passkey_completion.v1",
                "challenge_id", challengeId, "response_json", responseJson);
        return readSession(requestJson("POST", deployment.accountUrl + "/passkeys/" + ceremony + "/complete", null, body, null));
    }

    private PasskeyChallenge requestPasskeyOptions(Deployment deployment, String ceremony) {
        JSONObject response = requestJson("POST", deployment.accountUrl + "/passkeys/" + ceremony + "/options", null,
                accountRequest("lightningflow.halo.passkey_options_request.v1"), null);
        Object requestJson = response.opt("request_json");
        if (!(requestJson instanceof String) || ((String) requestJson).isEmpty()) {
            throw new HaloException("halo_api_response_invalid", null);
        }
        return new PasskeyChallenge(requireId(response, "challenge_id"), (String) requestJson);
    }

    // ---------------------------------------------------------------------------------------
    // Activation

    /**
     * Activates this device for the signed-in account: registers the device id and the device
     * key's public key. Returns null when the backend activates nothing for the account.
     */
    public Activation activate(Session session, Deployment deployment) {
        t0_2 keys = deviceKeyStore.load();
        String deviceId = (String) keys.d;
        LinkedHashMap body = deviceRequest("lightningflow.halo.device_activation_request.v1", deviceId, null, 0L);
        body.put("tenant_id", session.tenantId);
        body.put("public_key", keys.f);
        body.put("client_version", "9.0.63");
        JSONObject response = exchange("POST", deployment.baseUrl + "/api/v1/halo/devices/activate",
                body, session.token, true, null);
        if (!response.optBoolean("ok")) {
            throw new HaloException("halo_api_response_invalid", null);
        }
        JSONObject json = response.optJSONObject("activation");
        if (json == null) {
            return null;
        }
        try {
            Instant activatedAt = Instant.parse(json.getString("activated_at"));
            String productId = json.isNull("product_id") ? null : json.getString("product_id");
            Activation activation = new Activation(json.getString("activation_id"), json.getString("tenant_id"),
                    json.getString("device_id"), productId, activatedAt, parseAccountEntitlement(json.optJSONObject("account_entitlement")),
                    AllowedOrigins.isAccountBound(deployment) ? new AccountBinding(deployment.accountId) : null);
            if (!activation.deviceId.equals(deviceId) || !activation.tenantId.equals(session.tenantId)
                    || !activation.tenantId.equals(deployment.tenantId)) {
                throw new IllegalArgumentException("halo_activation_binding_invalid");
            }
            return activation;
        } catch (JSONException | java.time.format.DateTimeParseException e) {
            throw new HaloException("halo_api_response_invalid", e);
        }
    }

    private static app.halo.session.AccountEntitlement parseAccountEntitlement(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        return new app.halo.session.AccountEntitlement(json.getString("entitlement_id"), json.getString("deployment_id"),
                json.getString("account_sha256"), json.getString("source"), json.getString("environment"));
    }

    // ---------------------------------------------------------------------------------------
    // Device sync

    /**
     * One device sync (DeviceSyncTask), read into the signed assignment, the runtime bundle,
     * the signed entitlement (null when the backend reports none) and the region preference.
     * Kotlin-style defaults: mask bit 3 drops the session status, bit 4 the VPN service, bit 5
     * the region settings and bit 6 takes the kill switch from the stored choice.
     */
    public static HaloSdpnSync syncWithoutInspection(ApiClient client, Deployment deployment, Activation activation,
            ActivationStore store, JSONObject currentSessionStatus, VpnService vpnService, Map regionSettings,
            boolean killSwitchEnabled, int mask) {
        return client.sync(deployment, activation, store,
                (mask & 8) != 0 ? null : currentSessionStatus,
                (mask & 16) != 0 ? null : vpnService,
                (mask & 32) != 0 ? null : regionSettings,
                (mask & 64) != 0 ? client.storedKillSwitch() : killSwitchEnabled);
    }

    /**
     * A device sync for an inspected account device: the sync's entitlement must be the one
     * the inspection found effective. Mask bits as in syncWithoutInspection (3 is the session
     * status, 4 the VPN service; the kill switch always comes from the stored choice).
     */
    public static HaloSdpnSync syncWithInspection(ApiClient client, Deployment deployment, Activation activation,
            ActivationStore store, VerifiedDeviceEntitlementInspection inspection, JSONObject currentSessionStatus,
            VpnService vpnService, int mask) {
        HaloSdpnSync sync = client.sync(deployment, activation, store,
                (mask & 16) != 0 ? null : currentSessionStatus,
                (mask & 32) != 0 ? null : vpnService,
                null, client.storedKillSwitch());
        checkInspectionMatches(sync, activation, inspection);
        return sync;
    }

    /**
     * The account's device sync: with an account-bound deployment or activation the device is
     * first inspected under the session, otherwise a plain sync.
     */
    public HaloSdpnSync syncAccount(Deployment deployment, Activation activation, ActivationStore store, Session session,
            VpnService vpnService) {
        if (AllowedOrigins.requiresAccountSession(deployment, activation)) {
            VerifiedDeviceEntitlementInspection inspection = inspectDevice(session, activation, deployment, vpnService);
            return syncWithInspection(this, deployment, activation, store, inspection, null, vpnService, 16);
        }
        return sync(deployment, activation, store, null, vpnService, null, storedKillSwitch());
    }

    private HaloSdpnSync sync(Deployment deployment, Activation activation, ActivationStore store,
            JSONObject currentSessionStatus, VpnService vpnService, Map regionSettings, boolean killSwitchEnabled) {
        JSONObject response = (JSONObject) new DeviceSyncTask(activation, this, store, killSwitchEnabled,
                currentSessionStatus, regionSettings, deployment, vpnService).a();
        try {
            JSONObject assignment = response.getJSONObject("assignment");
            JSONObject runtimeBundle = response.getJSONObject("runtimeBundle");
            BackendEntitlement entitlement = readEntitlement(deployment, activation, response.opt("entitlement"));
            JSONObject preference = response.optJSONObject("regionPreference");
            HaloRegionPreference regionPreference = preference != null ? HaloRegionPolicy.parsePreference(preference) : null;
            return new HaloSdpnSync(assignment, runtimeBundle, entitlement, regionPreference);
        } catch (JSONException e) {
            throw new IllegalArgumentException("halo_device_sync_response_invalid", e);
        }
    }

    private boolean storedKillSwitch() {
        Object value = killSwitchEnabled.invoke();
        return Boolean.TRUE.equals(value);
    }

    /**
     * A signed entitlement (lightningflow.halo.backend_entitlement.v1) for this activation and
     * device, or null when the answer holds none.
     */
    private BackendEntitlement readEntitlement(Deployment deployment, Activation activation, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            throw new IllegalArgumentException("halo_entitlement_invalid");
        }
        LinkedHashMap fields = DeploymentVerifier.verifyEnvelope(deployment, (JSONObject) value,
                "lightningflow.halo.backend_entitlement.v1");
        if (!activation.activationId.equals(fields.get("activation_id")) || !activation.deviceId.equals(fields.get("device_id"))) {
            throw new IllegalArgumentException("halo_entitlement_binding_invalid");
        }
        Object expires = fields.get("expires_at");
        Object features = fields.get("features");
        Object binding = fields.get("uat_device_binding");
        return new BackendEntitlement(
                text(fields, "status"),
                text(fields, "product_id"),
                expires == null ? null : Instant.parse((String) expires),
                activation.activationId,
                text(fields, "source"),
                features instanceof List ? new ArrayList((List) features) : new ArrayList(),
                binding instanceof Map ? readUatBinding((Map) binding) : null);
    }

    private static void checkInspectionMatches(HaloSdpnSync sync, Activation activation,
            VerifiedDeviceEntitlementInspection inspection) {
        String activationSha256 = ContinuityCodec.sha256Text("activation\u0000" + activation.activationId);
        String deviceSha256 = ContinuityCodec.sha256Text("device\u0000" + activation.deviceId);
        VerifiedEntitlement effective = inspection.effectiveEntitlement;
        BackendEntitlement entitlement = sync.entitlement;
        if (!inspection.activationSha256.equals(activationSha256) || !inspection.deviceSha256.equals(deviceSha256)
                || (entitlement != null && (!entitlement.status.equals(effective.status)
                        || !entitlement.productId.equals(effective.productId)))) {
            throw new IllegalArgumentException("halo_entitlement_inspection_mismatch");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Device inspection

    /**
     * Asks the backend to inspect this device's entitlement under the account session and
     * checks the signed inspection against what this device knows of itself.
     */
    public VerifiedDeviceEntitlementInspection inspectDevice(Session session, Activation activation, Deployment deployment,
            VpnService vpnService) {
        t0_2 keys = deviceKeyStore.load();
        if (!activation.deviceId.equals(keys.d)) {
            throw new IllegalArgumentException("halo_activation_device_binding_invalid");
        }
        if (!session.expiresAt.isAfter(Instant.now())) {
            throw new IllegalArgumentException("halo_account_session_expired");
        }
        DeviceInspectionExpectation expected = new DeviceInspectionExpectation(
                UUID.randomUUID().toString().replace("-", ""),
                deployment.deploymentId,
                session.tenantId,
                ContinuityCodec.sha256Text(session.accountId),
                ContinuityCodec.sha256Text(session.appAccountSubject),
                ContinuityCodec.sha256Text(HaloSupportUtils.requireSessionId(session.sessionId)),
                ContinuityCodec.sha256Text("device\u0000" + activation.deviceId),
                ContinuityCodec.sha256Text("activation\u0000" + activation.activationId),
                EmpiricalCodec.sha256Hex(Base64.getUrlDecoder().decode((String) keys.f)),
                activation.productId,
                session.expiresAt);
        LinkedHashMap body = deviceRequest("lightningflow.halo.device_entitlement_inspection_request.v1",
                activation.deviceId, activation.activationId, 0L);
        body.put("request_id", expected.requestId);
        body.put("deployment_id", expected.deploymentId);
        body.put("tenant_id", expected.tenantId);
        body.put("session_sha256", expected.sessionSha256);
        body.put("public_key_sha256", expected.publicKeySha256);
        JSONObject response = exchange("POST", deployment.baseUrl + "/api/v1/halo/devices/entitlement-inspection",
                body, session.token, true, vpnService);
        JSONObject envelope = response.optJSONObject("inspection");
        if (!response.optBoolean("ok") || envelope == null) {
            throw new HaloException("halo_api_response_invalid", null);
        }
        LinkedHashMap fields = DeploymentVerifier.verifyEnvelope(deployment, envelope,
                "lightningflow.halo.device_entitlement_inspection.v1");
        Instant now = Instant.now();
        Instant observedAt = Instant.parse(text(fields, "observed_at"));
        Instant expiresAt = Instant.parse(text(fields, "expires_at"));
        if (!expected.requestId.equals(fields.get("request_id")) || !expected.deploymentId.equals(fields.get("deployment_id"))
                || !expected.tenantId.equals(fields.get("tenant_id")) || !expected.accountSha256.equals(fields.get("account_sha256"))
                || !expected.appAccountSubjectSha256.equals(fields.get("app_account_subject_sha256"))
                || !expected.sessionSha256.equals(fields.get("session_sha256")) || !expected.deviceSha256.equals(fields.get("device_sha256"))
                || !expected.activationSha256.equals(fields.get("activation_sha256"))
                || !expected.publicKeySha256.equals(fields.get("public_key_sha256"))
                || !AllowedOrigins.acceptsIssuedAt(observedAt, now) || !expiresAt.isAfter(now)) {
            throw new IllegalArgumentException("halo_device_inspection_binding_invalid");
        }
        Object version = fields.get("base_entitlement_version");
        return new VerifiedDeviceEntitlementInspection(
                text(fields, "disposition"),
                text(fields, "base_entitlement_id"),
                version instanceof Number ? ((Number) version).intValue() : -1,
                text(fields, "base_entitlement_sha256"),
                readVerifiedEntitlement(fields.get("provider_entitlement")),
                readVerifiedEntitlement(fields.get("effective_entitlement")),
                expected.accountSha256,
                expected.appAccountSubjectSha256,
                expected.sessionSha256,
                expected.deviceSha256,
                expected.activationSha256,
                expected.publicKeySha256,
                observedAt,
                expiresAt);
    }

    private static VerifiedEntitlement readVerifiedEntitlement(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("halo_device_inspection_entitlement_invalid");
        }
        Map map = (Map) value;
        Object features = map.get("features");
        Object expires = map.get("expires_at");
        Object revoked = map.get("revoked_at");
        Object version = map.get("version");
        Object binding = map.get("uat_device_binding");
        if (!(features instanceof List) || !(version instanceof Number)) {
            throw new IllegalArgumentException("halo_device_inspection_entitlement_invalid");
        }
        return new VerifiedEntitlement(text(map, "entitlement_id"), text(map, "deployment_id"), text(map, "tenant_id"),
                text(map, "subject_kind"), text(map, "subject_id"), text(map, "source"), text(map, "product_id"),
                new ArrayList((List) features), text(map, "status"), text(map, "environment"),
                Instant.parse(text(map, "effective_at")),
                expires == null ? null : Instant.parse((String) expires),
                revoked == null ? null : Instant.parse((String) revoked),
                ((Number) version).intValue(),
                binding instanceof Map ? readUatBinding((Map) binding) : null);
    }

    private static VerifiedUatDeviceBinding readUatBinding(Map map) {
        Object version = map.get("base_entitlement_version");
        if (!(version instanceof Number)) {
            throw new IllegalArgumentException("halo_uat_device_binding_invalid");
        }
        return new VerifiedUatDeviceBinding(text(map, "account_sha256"), text(map, "app_account_subject_sha256"),
                text(map, "device_sha256"), text(map, "activation_sha256"), text(map, "public_key_sha256"),
                text(map, "base_entitlement_id"), ((Number) version).intValue(), text(map, "base_entitlement_sha256"),
                text(map, "attestation_id"), text(map, "attestation_sha256"), text(map, "reason"), text(map, "issuer_sha256"));
    }

    // ---------------------------------------------------------------------------------------
    // Regions

    /**
     * Loads the signed region settings of this activation. A non-null preference asks the
     * backend to switch to it first, and the settings must then name exactly that preference.
     */
    public VerifiedHaloRegionSettings resolveRegionSettings(Deployment deployment, Activation activation,
            ActivationStore store, Session session, HaloRegionPreference preference) {
        LinkedHashMap body = deviceRequest("lightningflow.halo.region_settings_request.v1", activation.deviceId,
                activation.activationId, store.nextSequence("region_settings"));
        if (preference != null) {
            body.put("requested_preference", preferenceMap(preference));
        }
        JSONObject response = exchange("POST", deployment.baseUrl + "/api/v1/halo/devices/region-settings",
                body, session != null ? session.token : null, true, null);
        JSONObject envelope = response.optJSONObject("regionSettings");
        if (!response.optBoolean("ok") || envelope == null) {
            throw new HaloException("halo_api_response_invalid", null);
        }
        LinkedHashMap fields = DeploymentVerifier.verifyEnvelope(deployment, envelope, "lightningflow.halo.region_settings.v1");
        if (!activation.activationId.equals(fields.get("activation_id")) || !activation.deviceId.equals(fields.get("device_id"))
                || !Instant.parse(text(fields, "expires_at")).isAfter(Instant.now())) {
            throw new IllegalArgumentException("halo_region_settings_binding_invalid");
        }
        try {
            HaloRegionPreference current = HaloRegionPolicy.parsePreference(envelope.getJSONObject("preference"));
            if (preference != null) {
                HaloRegionPolicy.checkRegionVerified(preference.regionId, current);
                if (preference.regionId == null && current.regionId != null) {
                    throw new IllegalArgumentException("halo_assignment_region_preference_unverified");
                }
            }
            LinkedHashSet available = new LinkedHashSet();
            JSONArray ids = envelope.getJSONArray("available_region_ids");
            for (int i = 0; i < ids.length(); i++) {
                String id = ids.getString(i);
                if (!REGION_PATTERN.matches(id)) {
                    throw new IllegalArgumentException("halo_region_settings_invalid");
                }
                available.add(id);
            }
            ArrayList regions = new ArrayList();
            JSONArray list = envelope.getJSONArray("regions");
            for (int i = 0; i < list.length(); i++) {
                regions.add(readRegion(list.getJSONObject(i)));
            }
            BackendEntitlement entitlement = readEntitlement(deployment, activation, response.opt("entitlement"));
            return new VerifiedHaloRegionSettings(new HaloRegionSettings(current, available, regions), entitlement);
        } catch (JSONException e) {
            throw new IllegalArgumentException("halo_region_settings_invalid", e);
        }
    }

    /** Confirms to the backend the region preference this device now runs with. */
    public void applyRegionPreference(Deployment deployment, Activation activation, HaloRegionPreference preference) {
        LinkedHashMap body = deviceRequest("lightningflow.halo.region_preference_ack.v1", activation.deviceId,
                activation.activationId, 0L);
        body.put("preference", preferenceMap(preference));
        JSONObject response = postJson(deployment.baseUrl + "/api/v1/halo/devices/region-preference", body, null);
        JSONObject echoed = response.optJSONObject("preference");
        if (!response.optBoolean("ok") || !activation.activationId.equals(response.optString("activationId"))
                || echoed == null || !preference.equals(HaloRegionPolicy.parsePreference(echoed))) {
            throw new IllegalArgumentException("halo_region_preference_not_accepted");
        }
    }

    private static LinkedHashMap preferenceMap(HaloRegionPreference preference) {
        LinkedHashMap map = new LinkedHashMap();
        if (preference.regionId == null) {
            map.put("mode", "automatic");
        } else {
            map.put("mode", "manual");
            map.put("regionId", preference.regionId);
        }
        return map;
    }

    private static RegionInfo readRegion(JSONObject json) throws JSONException {
        String regionId = json.getString("regionId");
        String displayName = json.getString("displayName");
        String anchor = json.isNull("labelAnchor") ? null : json.optString("labelAnchor", null);
        if (!REGION_PATTERN.matches(regionId) || !HaloRegionPolicy.regionNamePattern.a(displayName)
                || (anchor != null && !HaloRegionPolicy.labelAnchors.contains(anchor))) {
            throw new IllegalArgumentException("halo_region_settings_invalid");
        }
        return new RegionInfo(regionId, displayName,
                json.isNull("mapLabel") ? null : json.optString("mapLabel", null),
                json.has("latitude") && !json.isNull("latitude") ? json.getDouble("latitude") : null,
                json.has("longitude") && !json.isNull("longitude") ? json.getDouble("longitude") : null,
                anchor,
                json.has("sortOrder") && !json.isNull("sortOrder") ? json.getInt("sortOrder") : null);
    }

    // ---------------------------------------------------------------------------------------
    // Request building and transport

    /** An account request body: the schema, this device and the given name/value pairs. */
    private JSONObject accountRequest(String schema, String... fields) {
        try {
            JSONObject body = new JSONObject().put("schema", schema).put("device_id", platform.deviceId()).put("platform", "android");
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
            return body;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The common device fields; a zero sequence is left out. */
    private LinkedHashMap deviceRequest(String schema, String deviceId, String activationId, long sequence) {
        LinkedHashMap body = new LinkedHashMap();
        body.put("schema", schema);
        if (activationId != null) {
            body.put("activation_id", activationId);
        }
        body.put("device_id", deviceId);
        body.put("platform", "android");
        body.put("timestamp", Instant.now().toString());
        body.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        if (sequence != 0L) {
            body.put("sequence", sequence);
        }
        return body;
    }

    private static byte[] canonicalBytes(Map body) {
        StringBuilder builder = new StringBuilder();
        AppUtils.appendCanonicalValue(builder, body);
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One HTTP exchange. A 2xx answer must be a JSON object (an empty body reads as {}); any
     * other status becomes an ApiException with the server's error code, and a failure to
     * reach the server or read it a HaloException.
     */
    private JSONObject exchange(String method, String url, Map payload, String bearerToken, boolean deviceSigned,
            VpnService vpnService) {
        byte[] body = payload != null ? canonicalBytes(payload) : null;
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            connection = (HttpURLConnection) (vpnService != null
                    ? underlyingNetwork(vpnService).openConnection(target) : target.openConnection());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            if (body != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                if (deviceSigned) {
                    connection.setRequestProperty(DEVICE_SIGNATURE_HEADER, signWithDeviceKey(payload));
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : readBounded(stream);
            JSONObject json = null;
            if (!text.trim().isEmpty()) {
                try {
                    json = new JSONObject(text);
                } catch (JSONException e) {
                    if (status >= 200 && status < 300) {
                        throw new HaloException("halo_api_response_invalid", e);
                    }
                }
            }
            if (status >= 200 && status < 300) {
                return json != null ? json : new JSONObject();
            }
            Object code = json != null ? json.opt("error") : null;
            String errorCode = code instanceof String && CODE_PATTERN.a((String) code) ? (String) code : null;
            throw new ApiException(errorCode, status, retryAfterSeconds(connection.getHeaderField("Retry-After")));
        } catch (IOException e) {
            throw new HaloException("halo_api_unreachable", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBounded(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_RESPONSE_BYTES) {
                    throw new IOException("halo_api_response_too_large");
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Retry-After in delta seconds; an HTTP date or anything else counts as absent. */
    private static Long retryAfterSeconds(String header) {
        if (header == null) {
            return null;
        }
        try {
            long seconds = Long.parseLong(header.trim());
            return seconds >= 0 ? seconds : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * While the VPN is up the backend is reached over the network underneath it, so requests
     * don't loop back into the tunnel they are setting up.
     */
    private static Network underlyingNetwork(VpnService vpnService) throws IOException {
        ConnectivityManager manager = vpnService.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return network;
                }
            }
        }
        throw new IOException("halo_underlying_network_unavailable");
    }

    private String signWithDeviceKey(Map payload) {
        try {
            return HaloUtils.signPayload((PrivateKey) deviceKeyStore.load().e_2, payload);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("halo_device_key_unavailable", e);
        }
    }

    private static Session readSession(JSONObject response) {
        try {
            JSONObject json = response.getJSONObject("session");
            Session session = HaloSupportUtils.parseSession(json, Instant.now());
            // parseSession reads neither the deployment nor the product the session is scoped to,
            // nor the provider that made it.
            return new Session(session.token, session.tenantId, session.accountId, session.appAccountSubject, session.expiresAt,
                    session.sessionId, null, json.getString("deployment_id"), json.getString("product_id"),
                    json.getString("provider"));
        } catch (JSONException | java.time.format.DateTimeParseException e) {
            throw new HaloException("halo_api_response_invalid", e);
        }
    }

    private static String requireId(JSONObject json, String key) {
        Object value = json.opt(key);
        if (!(value instanceof String) || !ContinuityCodec.ID_PATTERN.accepts((String) value)) {
            throw new HaloException("halo_api_response_invalid", null);
        }
        return (String) value;
    }

    private static String text(Map fields, String key) {
        Object value = fields.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IllegalArgumentException("halo_signed_field_invalid:" + key);
        }
        return (String) value;
    }

    /**
     * The device's P-256 signing key in the Android Keystore, made on first use. Its private
     * part never leaves the keystore.
     */
    public static final class DeviceKeyStore {
        public static final String ALIAS = "halo_device_key_v1";

        private final AndroidPlatform platform;

        public DeviceKeyStore(AndroidPlatform platform) {
            this.platform = platform;
        }

        /** {deviceId, PrivateKey, the public key as HaloUtils.encodePublicKey gives it}. */
        public synchronized t0_2 load() {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (!keyStore.containsAlias(ALIAS)) {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                    generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .build());
                    generator.generateKeyPair();
                }
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
                Certificate certificate = keyStore.getCertificate(ALIAS);
                if (privateKey == null || certificate == null) {
                    throw new IllegalStateException("halo_device_key_unavailable");
                }
                String publicKey = HaloUtils.encodePublicKey((ECPublicKey) certificate.getPublicKey());
                return new t0_2(platform.deviceId(), privateKey, publicKey);
            } catch (java.security.GeneralSecurityException | IOException e) {
                throw new IllegalStateException("halo_device_key_unavailable", e);
            }
        }
    }
}
