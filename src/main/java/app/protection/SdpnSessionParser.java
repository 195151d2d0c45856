/*
 * Checks a synced Halo SDPN bundle against its deployment and device activation, and turns it into
 * a ValidatedSdpnRuntime. parseSession verifies four signed parts in a fixed order: the region
 * assignment, the session config, the dataplane credential and the refresh capability. Each part
 * must have an exact key set, and the credential and refresh capability are tied to the config by
 * identifiers and a config digest. Any failed check throws an IllegalArgumentException carrying a
 * short code string, and rethrow lets every throwable leave unchanged. decodeCredentialToken
 * decodes both the dataplane token and the refresh secret, and the static patterns and key sets
 * define the accepted formats.
 */
package app.protection;

import java.net.InetAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import app.halo.session.Activation;
import androidx.emoji2.text.w_2;
import runtime.Checks;
import clock.AllowedOrigins;
import clock.Deployment;
import clock.DeploymentVerifier;
import collections.CollectionUtils;
import collections.CollectionUtils2;
import collections.Maps;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import app.halo.common.HaloSupportUtils;
import app.halo.HaloRegionPolicy;
import app.halo.HaloRegionPreference;
import app.halo.HaloSdpnSync;
import ranges.IntIterator;
import ranges.IntProgression;
import app.result.ErrorWrapper;
import kotlin.Pair;
import app.common.util.AppUtils;
import text.BlankChecker;
import text.Charsets;
import text.StringUtils;
import app.emoji.HaloUtils;

public final class SdpnSessionParser {

    /**
     * Matches exactly 64 lowercase hex characters, the hex form of a 32-byte SHA-256 digest, so an
     * uppercase digest is rejected. It is applied to the gateway, management and next-gateway TLS
     * hashes.
     */
    public static final BlankChecker sha256HexPattern = new BlankChecker("^[0-9a-f]{64}$");

    /**
     * Accepts exactly 43 unpadded base64url characters, which carry 258 bits. That is enough for
     * 32 bytes plus 2 spare bits, so decodeCredentialToken still checks the length and the round
     * trip.
     */
    public static final BlankChecker base64UrlTokenPattern = new BlankChecker("^[A-Za-z0-9_-]{43}$");

    /**
     * The exact top-level key set a session config must have. A missing or extra key fails the
     * shape check in parseSession, and signature and signing_key_id are part of the required set.
     */
    public static final Set sessionConfigKeys = SetsKt.setOf(new String[]{"agent_node_endpoint", "agent_node_id", "allowed_routes", "config_version", "device_id", "deployment_mode", "dns_intent", "dns_servers", "egress_policy", "expires_at", "gateway_tls_sha256", "halo_id", "issued_at", "key_material_ref", "kill_switch_intent", "kill_switch_mode", "reconnect_policy", "route_intent", "route_mode", "schema", "selected_egress_node", "session_id", "signature", "signing_key_id", "tenant_id", "vpn_enforced"});

    /**
     * The exact key set of the dataplane credential envelope, compared with set equality after its
     * envelope is verified.
     */
    public static final Set credentialKeys = SetsKt.setOf(new String[]{"agent_node_id", "config_version", "credential_id", "device_id", "expires_at", "halo_id", "issued_at", "purpose", "schema", "session_config_sha256", "session_id", "signature", "signing_key_id", "tenant_id", "token_sha256"});

    /**
     * The exact key set of the refresh capability envelope. It adds the management endpoint, the
     * management TLS hash and the secret hash to the session bindings.
     */
    public static final Set refreshCapabilityKeys = SetsKt.setOf(new String[]{"agent_node_id", "capability_id", "config_version", "device_id", "expires_at", "halo_id", "issued_at", "management_endpoint", "management_tls_sha256", "purpose", "schema", "secret_sha256", "session_config_sha256", "session_id", "signature", "signing_key_id", "tenant_id"});

    /**
     * Returns a runtime only when every check passes, otherwise it throws. One instant is used for
     * all expiry tests. The same config digest links the credential and the refresh capability to
     * the config, and the primary node in the assignment fixes the endpoint, node id and gateway
     * hash that the config must repeat.
     */
    public static ValidatedSdpnRuntime parseSession(DeploymentVerifier deploymentVerifier, Deployment deployment, Activation activation, HaloSdpnSync haloSdpnSync) {
        try {
            boolean relayTransport;
            Map enforcedIntent;
            boolean killSwitchEnforced;
            // Captured once so the assignment, config, credential and refresh expiries are all
            // judged against the same moment.
            Instant instantNow = Instant.now();
            Checks.checkNotNullExpressionValue(instantNow, "now(...)");
            JSONObject bundle = haloSdpnSync.runtimeBundle;
            JSONObject assignment = haloSdpnSync.assignment;
            // Checks after this read the map returned here, except the primary node, which is read
            // from the raw assignment JSON further down.
            LinkedHashMap assignmentFields = DeploymentVerifier.verifyEnvelope(deployment, assignment, "lightningflow.halo.assignment.v2");
            HaloRegionPreference regionPreference = haloSdpnSync.regionPreference;
            List regionOptions = HaloRegionPolicy.regionOptions;
            // With a region preference, the assignment must be a manual selection locked to that
            // region. Without one, the assignment may carry none of the region selection keys.
            String regionId = regionPreference != null ? regionPreference.regionId : null;
            if (regionId != null) {
                Object catalogueValue = assignmentFields.get("region_catalogue_version");
                String catalogueVersion = catalogueValue instanceof String ? (String) catalogueValue : null;
                Object primaryValue = assignmentFields.get("primary");
                Map primaryRegion = primaryValue instanceof Map ? (Map) primaryValue : null;
                Object fallbacksValue = assignmentFields.get("ordered_fallbacks");
                List fallbacks = fallbacksValue instanceof List ? (List) fallbacksValue : null;
                // All of these must hold: manual mode, the selected region equals the preference,
                // a non-blank catalogue version, the boundary flag is exactly Boolean.TRUE, the
                // primary region matches, and ordered_fallbacks is a list.
                if (!Checks.areEqual(assignmentFields.get("selection_mode"), "manual") || !Checks.areEqual(assignmentFields.get("selected_region_id"), regionId) || catalogueVersion == null || StringUtils.isBlank(catalogueVersion) || !Checks.areEqual(assignmentFields.get("region_boundary_enforced"), Boolean.TRUE) || !Checks.areEqual(primaryRegion != null ? primaryRegion.get("product_region_id") : null, regionId) || fallbacks == null) {
                    throw new IllegalArgumentException("halo_assignment_region_binding_invalid");
                }
                // Every fallback must name the same region as the preference, so no fallback can
                // leave it. An empty fallback list passes.
                Iterator fallbackIterator = fallbacks.iterator();
                while (fallbackIterator.hasNext()) {
                    Object fallback = fallbackIterator.next();
                    Map fallbackRegion = fallback instanceof Map ? (Map) fallback : null;
                    if (!Checks.areEqual(fallbackRegion != null ? fallbackRegion.get("product_region_id") : null, regionId)) {
                        throw new IllegalArgumentException("halo_assignment_region_binding_invalid");
                    }
                }
            } else {
                // primary and ordered_fallbacks are not in this list, so they may still appear
                // when no region is preferred.
                Iterator regionKeys = CollectionsKt.listOf(new String[]{"selection_mode", "selected_region_id", "region_catalogue_version", "region_boundary_enforced"}).iterator();
                while (regionKeys.hasNext()) {
                    if (assignmentFields.containsKey(regionKeys.next())) {
                        throw new IllegalArgumentException("halo_assignment_region_binding_invalid");
                    }
                }
            }
            // The schema is read from the raw JSON before the envelope is verified, so a wrong
            // schema fails with its own code.
            JSONObject sessionConfig = bundle.getJSONObject("config");
            if (!Checks.areEqual(sessionConfig.getString("schema"), "lightningflow.sdpn.session_config.v2")) {
                throw new IllegalArgumentException("sdpn_android_session_config_schema_invalid");
            }
            LinkedHashMap configFields = DeploymentVerifier.verifyEnvelope(deployment, sessionConfig, "lightningflow.sdpn.session_config.v2");
            JSONObject dataplaneCredential = bundle.getJSONObject("dataplaneCredential");
            Checks.checkNotNull(dataplaneCredential);
            // The credential wrapper must hold exactly two keys, the signed envelope and the
            // token.
            if (!HaloSupportUtils.keySet(dataplaneCredential).equals(SetsKt.setOf(new String[]{"envelope", "token"}))) {
                throw new IllegalArgumentException("sdpn_android_credential_shape_invalid");
            }
            JSONObject credentialEnvelope = dataplaneCredential.getJSONObject("envelope");
            Checks.checkNotNull(credentialEnvelope);
            LinkedHashMap credentialFields = DeploymentVerifier.verifyEnvelope(deployment, credentialEnvelope, "lightningflow.sdpn.session_credential.v1");
            // These shape checks run after the config and credential envelopes have been verified,
            // so a verification failure is reported first.
            if (!HaloSupportUtils.keySet(sessionConfig).equals(sessionConfigKeys)) {
                throw new IllegalArgumentException("sdpn_android_session_config_shape_invalid");
            }
            if (!HaloSupportUtils.keySet(credentialEnvelope).equals(credentialKeys)) {
                throw new IllegalArgumentException("sdpn_android_credential_shape_invalid");
            }
            // The refresh wrapper must hold exactly envelope and secret, mirroring the credential
            // wrapper.
            JSONObject refreshCapability = bundle.getJSONObject("refreshCapability");
            Checks.checkNotNull(refreshCapability);
            if (!HaloSupportUtils.keySet(refreshCapability).equals(SetsKt.setOf(new String[]{"envelope", "secret"}))) {
                throw new IllegalArgumentException("sdpn_android_refresh_capability_shape_invalid");
            }
            JSONObject refreshEnvelope = refreshCapability.getJSONObject("envelope");
            Checks.checkNotNull(refreshEnvelope);
            LinkedHashMap refreshFields = DeploymentVerifier.verifyEnvelope(deployment, refreshEnvelope, "lightningflow.sdpn.refresh_capability.v1");
            if (!HaloSupportUtils.keySet(refreshEnvelope).equals(refreshCapabilityKeys)) {
                throw new IllegalArgumentException("sdpn_android_refresh_capability_shape_invalid");
            }
            String assignmentId = HaloSupportUtils.requireStringField(assignmentFields, "assignment_id");
            // An empty assignment id fails with the generic message rather than a named code.
            if (assignmentId.length() <= 0) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String deploymentId = deployment.deploymentId;
            String tenantId = activation.tenantId;
            String deviceId = activation.deviceId;
            // Binds the assignment to this deployment and to the activated tenant and device, and
            // to the android platform.
            if (!Checks.areEqual(assignmentFields.get("deployment_id"), deploymentId) || !Checks.areEqual(assignmentFields.get("tenant_id"), tenantId) || !Checks.areEqual(assignmentFields.get("device_id"), deviceId) || !Checks.areEqual(assignmentFields.get("platform"), "android")) {
                throw new IllegalArgumentException("sdpn_android_assignment_binding_invalid");
            }
            JSONObject primary = assignment.getJSONObject("primary");
            if (!Checks.areEqual(primary.getString("listener_profile"), "default")) {
                throw new IllegalArgumentException("sdpn_android_listener_profile_invalid");
            }
            // The transport selects relayTransport. lf-sdpn-tls is direct (false),
            // cloudflare_websocket is relayed (true) and adds endpoint rules further down, and any
            // other value is rejected.
            String transport = primary.getString("transport");
            if (Checks.areEqual(transport, "lf-sdpn-tls")) {
                relayTransport = false;
            } else {
                if (!Checks.areEqual(transport, "cloudflare_websocket")) {
                    throw new IllegalArgumentException("sdpn_android_transport_invalid");
                }
                relayTransport = true;
            }
            JSONArray supportedPlatforms = primary.getJSONArray("supported_platforms");
            Checks.checkNotNullExpressionValue(supportedPlatforms, "getJSONArray(...)");
            if (!HaloSupportUtils.requireStringList(supportedPlatforms).contains("android")) {
                throw new IllegalArgumentException("sdpn_android_assignment_platform_invalid");
            }
            JSONArray softwareFeatureArray = primary.getJSONArray("software_features");
            Checks.checkNotNullExpressionValue(softwareFeatureArray, "getJSONArray(...)");
            List<String> softwareFeatures = HaloSupportUtils.requireStringList(softwareFeatureArray);
            // At least one of the two feature names must be present. Their order in the list does
            // not matter because the loop stops at the first match.
            boolean firstPartyEngine = false;
            Iterator<String> featureIterator = softwareFeatures.iterator();
            while (featureIterator.hasNext()) {
                String feature = featureIterator.next();
                if (Checks.areEqual(feature, "first_party_sdpn") || Checks.areEqual(feature, "lightningflow_sdpn")) {
                    firstPartyEngine = true;
                    break;
                }
            }
            if (!firstPartyEngine) {
                throw new IllegalArgumentException("sdpn_android_first_party_engine_required");
            }
            // All four readiness flags must be true and draining false. org.json getBoolean throws
            // when a key is missing, so an absent flag also fails.
            if (!primary.getBoolean("ready_for_endpoint_sessions") || !primary.getBoolean("universal_reachability_eligible") || !primary.getBoolean("ipv4_reachable") || !primary.getBoolean("ipv6_reachable") || primary.getBoolean("draining")) {
                throw new IllegalArgumentException("sdpn_android_assignment_not_ready");
            }
            // compareTo <= 0 treats an expiry equal to now as already expired. The same rule is
            // used for every expiry below.
            if (Instant.parse(HaloSupportUtils.requireStringField(assignmentFields, "expires_at")).compareTo(instantNow) <= 0) {
                throw new IllegalArgumentException("sdpn_android_assignment_expired");
            }
            String sessionId = HaloSupportUtils.requireStringField(configFields, "session_id");
            String sessionTenantId = HaloSupportUtils.requireStringField(configFields, "tenant_id");
            String sessionDeviceId = HaloSupportUtils.requireStringField(configFields, "device_id");
            String haloId = HaloSupportUtils.requireStringField(configFields, "halo_id");
            String agentNodeId = HaloSupportUtils.requireStringField(configFields, "agent_node_id");
            String agentNodeEndpoint = HaloSupportUtils.requireStringField(configFields, "agent_node_endpoint");
            String gatewayTlsSha256 = HaloSupportUtils.requireStringField(configFields, "gateway_tls_sha256");
            JSONArray dnsServerArray = sessionConfig.getJSONArray("dns_servers");
            Checks.checkNotNullExpressionValue(dnsServerArray, "getJSONArray(...)");
            ArrayList<String> dnsServers = HaloSupportUtils.requireStringList(dnsServerArray);
            JSONArray allowedRouteArray = sessionConfig.getJSONArray("allowed_routes");
            Checks.checkNotNullExpressionValue(allowedRouteArray, "getJSONArray(...)");
            ArrayList<String> allowedRoutes = HaloSupportUtils.requireStringList(allowedRouteArray);
            // Ties the config to the activation and to the assignment primary (node id, endpoint,
            // gateway hash). It requires fixed policy values, allowed_routes equal to the two
            // default routes in that order (list equality is order-sensitive), and between 1 and 4
            // DNS servers.
            if (!sessionTenantId.equals(tenantId) || !sessionDeviceId.equals(deviceId) || !agentNodeId.equals(primary.getString("node_id")) || !agentNodeEndpoint.equals(primary.getString("endpoint")) || !gatewayTlsSha256.equals(primary.getString("gateway_tls_sha256")) || !Checks.areEqual(configFields.get("selected_egress_node"), agentNodeId) || !Checks.areEqual(configFields.get("deployment_mode"), "end_user") || !Checks.areEqual(configFields.get("route_mode"), "default_route") || !Checks.areEqual(configFields.get("egress_policy"), "assigned_agent_node") || !Checks.areEqual(configFields.get("vpn_enforced"), Boolean.FALSE) || !Checks.areEqual(configFields.get("kill_switch_mode"), "user_defined") || !allowedRoutes.equals(CollectionsKt.listOf(new String[]{"0.0.0.0/0", "::/0"})) || dnsServers.isEmpty() || dnsServers.size() > 4) {
                throw new IllegalArgumentException("sdpn_android_session_policy_invalid");
            }
            // Each DNS server must parse as a numeric IP literal. A parse failure is caught into
            // an ErrorWrapper and then turned into the policy error.
            if (!dnsServers.isEmpty()) {
                Iterator<String> dnsIterator = dnsServers.iterator();
                while (dnsIterator.hasNext()) {
                    Object parsedAddress;
                    try {
                        parsedAddress = HaloUtils.parseNumericIpLiteral(dnsIterator.next());
                    } catch (Throwable th) {
                        parsedAddress = new ErrorWrapper(th);
                    }
                    if (parsedAddress instanceof ErrorWrapper) {
                        throw new IllegalArgumentException("sdpn_android_session_policy_invalid");
                    }
                }
            }
            Object routeIntentValue = configFields.get("route_intent");
            Map routeIntent = routeIntentValue instanceof Map ? (Map) routeIntentValue : null;
            // Map equality means route_intent must hold exactly one key, enforced, set to true.
            // Any extra key fails.
            if (!Checks.areEqual(routeIntent, Maps.mapOf(new Pair("enforced", Boolean.TRUE)))) {
                throw new IllegalArgumentException("sdpn_android_session_policy_invalid");
            }
            Object dnsIntentValue = configFields.get("dns_intent");
            if (!Checks.areEqual(dnsIntentValue instanceof Map ? (Map) dnsIntentValue : null, Maps.mapOf(new Pair("enforced", Boolean.TRUE)))) {
                throw new IllegalArgumentException("sdpn_android_session_policy_invalid");
            }
            Object reconnectPolicyValue = configFields.get("reconnect_policy");
            Map reconnectPolicy = reconnectPolicyValue instanceof Map ? (Map) reconnectPolicyValue : null;
            // The reconnect policy must be exactly mode user_controlled, a fixed value rather than
            // something this runtime chooses.
            if (!Checks.areEqual(reconnectPolicy, Maps.mapOf(new Pair("mode", "user_controlled")))) {
                throw new IllegalArgumentException("sdpn_android_session_policy_invalid");
            }
            // The kill switch intent may match either of the two EnforcementFlags maps, and the
            // match decides killSwitchEnforced. Any other value is rejected.
            enforcedIntent = EnforcementFlags.enforcedTrue;
            Object killSwitchValue = configFields.get("kill_switch_intent");
            Map killSwitchIntent = killSwitchValue instanceof Map ? (Map) killSwitchValue : null;
            if (Checks.areEqual(killSwitchIntent, enforcedIntent)) {
                killSwitchEnforced = true;
            } else {
                if (!Checks.areEqual(killSwitchIntent, EnforcementFlags.enforcedFalse)) {
                    throw new IllegalArgumentException("sdpn_android_kill_switch_policy_invalid");
                }
                killSwitchEnforced = false;
            }
            if (!sha256HexPattern.matches(gatewayTlsSha256)) {
                throw new IllegalArgumentException("sdpn_android_session_config_expired");
            }
            Instant issuedAt = Instant.parse(HaloSupportUtils.requireStringField(configFields, "issued_at"));
            Checks.checkNotNullExpressionValue(issuedAt, "parse(...)");
            // issued_at must pass AllowedOrigins.isNotAfter against now, and the config's own
            // expires_at must be strictly later than now.
            if (!AllowedOrigins.isNotAfter(issuedAt, instantNow) || Instant.parse(HaloSupportUtils.requireStringField(configFields, "expires_at")).compareTo(instantNow) <= 0) {
                throw new IllegalArgumentException("sdpn_android_session_config_expired");
            }
            // The config hash covers every signed field except the signature itself.
            LinkedHashMap unsignedConfig = new LinkedHashMap();
            for (Map.Entry entry : (Set<Map.Entry>) configFields.entrySet()) {
                if (!Checks.areEqual(entry.getKey(), "signature")) {
                    unsignedConfig.put(entry.getKey(), entry.getValue());
                }
            }
            // The unsigned fields are serialized by AppUtils.appendCanonicalValue, encoded as
            // UTF-8, hashed and hex-encoded. The result must equal session_config_sha256 in both
            // the credential and the refresh capability, and it is returned in the runtime.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            AppUtils.appendCanonicalValue(sb, unsignedConfig);
            byte[] bytes = sb.toString().getBytes(Charsets.UTF_8);
            Checks.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byte[] configDigest = messageDigest.digest(bytes);
            Checks.checkNotNullExpressionValue(configDigest, "digest(...)");
            String hex = HaloSupportUtils.toHex(configDigest);
            String token = dataplaneCredential.getString("token");
            Checks.checkNotNullExpressionValue(token, "getString(...)");
            // Decoding comes before the binding checks, so a malformed token is rejected with the
            // token error first.
            byte[] tokenBytes = decodeCredentialToken(token);
            // The credential must repeat the session, tenant, device, halo and node ids and the
            // config version. Its credential_id must equal the config's key_material_ref, and its
            // purpose must be dataplane admission.
            if (!Checks.areEqual(credentialFields.get("session_id"), sessionId) || !Checks.areEqual(credentialFields.get("tenant_id"), sessionTenantId) || !Checks.areEqual(credentialFields.get("device_id"), sessionDeviceId) || !Checks.areEqual(credentialFields.get("halo_id"), haloId) || !Checks.areEqual(credentialFields.get("agent_node_id"), agentNodeId) || !Checks.areEqual(credentialFields.get("config_version"), configFields.get("config_version")) || !Checks.areEqual(credentialFields.get("credential_id"), configFields.get("key_material_ref")) || !Checks.areEqual(credentialFields.get("session_config_sha256"), hex) || !Checks.areEqual(credentialFields.get("purpose"), "halo_sdpn_dataplane_admission")) {
                throw new IllegalArgumentException("sdpn_android_credential_binding_invalid");
            }
            Object tokenSha256 = credentialFields.get("token_sha256");
            // The digest is taken over the 32 decoded bytes, not the base64 text, and compared as
            // lowercase hex with token_sha256.
            byte[] tokenDigest = MessageDigest.getInstance("SHA-256").digest(tokenBytes);
            Checks.checkNotNullExpressionValue(tokenDigest, "digest(...)");
            if (!Checks.areEqual(tokenSha256, HaloSupportUtils.toHex(tokenDigest)) || Instant.parse(HaloSupportUtils.requireStringField(credentialFields, "expires_at")).compareTo(instantNow) <= 0) {
                throw new IllegalArgumentException("sdpn_android_credential_binding_invalid");
            }
            // The decoded token bytes are overwritten once checked. The runtime keeps the
            // credential JSON, not this array.
            Arrays.fill(tokenBytes, 0, tokenBytes.length, (byte) 0);
            String secret = refreshCapability.getString("secret");
            Checks.checkNotNullExpressionValue(secret, "getString(...)");
            byte[] secretBytes = decodeCredentialToken(secret);
            // The management endpoint is compared as plain string concatenation, so the base URL
            // must yield exactly base + /api/halo/sdpn/provider-refresh. A trailing slash on the
            // base would not match.
            if (!Checks.areEqual(refreshFields.get("agent_node_id"), agentNodeId) || !Checks.areEqual(refreshFields.get("config_version"), configFields.get("config_version")) || !Checks.areEqual(refreshFields.get("device_id"), sessionDeviceId) || !Checks.areEqual(refreshFields.get("halo_id"), haloId) || !Checks.areEqual(refreshFields.get("session_config_sha256"), hex) || !Checks.areEqual(refreshFields.get("session_id"), sessionId) || !Checks.areEqual(refreshFields.get("tenant_id"), sessionTenantId) || !Checks.areEqual(refreshFields.get("purpose"), "halo_sdpn_provider_refresh") || !Checks.areEqual(refreshFields.get("management_endpoint"), deployment.managementBaseUrl + "/api/halo/sdpn/provider-refresh")) {
                throw new IllegalArgumentException("sdpn_android_refresh_capability_binding_invalid");
            }
            Object managementTlsValue = refreshFields.get("management_tls_sha256");
            String managementTlsSha256 = managementTlsValue instanceof String ? (String) managementTlsValue : null;
            // A missing or non-string management hash fails the same way as a malformed one.
            if (managementTlsSha256 == null || !sha256HexPattern.matches(managementTlsSha256)) {
                throw new IllegalArgumentException("sdpn_android_refresh_capability_binding_invalid");
            }
            Object secretSha256 = refreshFields.get("secret_sha256");
            byte[] secretDigest = MessageDigest.getInstance("SHA-256").digest(secretBytes);
            Checks.checkNotNullExpressionValue(secretDigest, "digest(...)");
            if (!Checks.areEqual(secretSha256, HaloSupportUtils.toHex(secretDigest)) || Instant.parse(HaloSupportUtils.requireStringField(refreshFields, "expires_at")).compareTo(instantNow) <= 0) {
                throw new IllegalArgumentException("sdpn_android_refresh_capability_binding_invalid");
            }
            Arrays.fill(secretBytes, 0, secretBytes.length, (byte) 0);
            URI endpointUri;
            try {
                // The config endpoint is a bare host and port, so the scheme prefix makes URI
                // split them. For example, h.example:8443 gives host h.example and port 8443.
                endpointUri = new URI("tls://" + agentNodeEndpoint);
            } catch (Exception e) {
                throw new IllegalArgumentException("sdpn_android_endpoint_invalid", e);
            }
            String host = endpointUri.getHost();
            if (host == null || StringUtils.isBlank(host)) {
                throw new IllegalArgumentException("sdpn_android_endpoint_invalid");
            }
            int portValue = endpointUri.getPort();
            // getPort returns -1 when no port is given, so an endpoint without a port is rejected
            // here, and so is any user info.
            if (1 > portValue || portValue >= 65536 || endpointUri.getUserInfo() != null) {
                throw new IllegalArgumentException("sdpn_android_endpoint_invalid");
            }
            String path = endpointUri.getPath();
            // Only host and port are allowed. Any path, query or fragment is rejected.
            if ((path != null && path.length() != 0) || endpointUri.getQuery() != null || endpointUri.getFragment() != null) {
                throw new IllegalArgumentException("sdpn_android_endpoint_invalid");
            }
            String endpointHost = endpointUri.getHost();
            int endpointPort = endpointUri.getPort();
            // Relayed sessions must use port 443 and an all-lowercase host containing at least one
            // dot.
            if (relayTransport) {
                if (endpointPort != 443) {
                    throw new IllegalArgumentException("sdpn_android_relay_endpoint_invalid");
                }
                String lowerCase = endpointHost.toLowerCase(Locale.ROOT);
                Checks.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (!endpointHost.equals(lowerCase) || !StringUtils.containsChar(endpointHost, '.')) {
                    throw new IllegalArgumentException("sdpn_android_relay_endpoint_invalid");
                }
            }
            HaloRegionPreference selectedRegion = haloSdpnSync.regionPreference;
            // opt returns null when no transportAssertion is present. The verifier receives the
            // raw value together with the session config, the deployment key, the transport name
            // and now, and its result is passed into the runtime.
            Object transportAssertionValue = bundle.opt("transportAssertion");
            String signingKeyId = deployment.signingKeyId;
            byte[] verificationKey = deployment.verificationKey;
            String transportName = primary.getString("transport");
            Checks.checkNotNullExpressionValue(transportName, "getString(...)");
            w_2 verifiedTransportAssertion = TransportAssertionVerifier.verifyTransportAssertion(transportAssertionValue, sessionConfig, signingKeyId, verificationKey, transportName, instantNow);
            // endpoint_addresses is optional. A missing array becomes an empty list, and a
            // non-string element is read as an empty string, which later fails classification.
            JSONArray endpointAddressArray = primary.optJSONArray("endpoint_addresses");
            List addressCandidates;
            if (endpointAddressArray != null) {
                IntProgression indices = HaloUtils.untilRange(0, endpointAddressArray.length());
                ArrayList collected = new ArrayList(CollectionUtils2.collectionSizeOrDefault(indices));
                addressCandidates = collected;
                IntIterator indexIterator = indices.iterator();
                while (indexIterator.hasNext) {
                    collected.add(endpointAddressArray.optString(indexIterator.nextInt(), ""));
                }
            } else {
                addressCandidates = null;
            }
            if (addressCandidates == null) {
                addressCandidates = CollectionsKt.emptyList();
            }
            List endpointAddresses;
            // Between 1 and 4 distinct candidates are needed. Any other count, or a duplicate,
            // yields an empty address list rather than an error.
            if (!addressCandidates.isEmpty() && addressCandidates.size() <= 4 && CollectionUtils.distinct(addressCandidates).size() == addressCandidates.size()) {
                // Public IPv4 addresses in plain dotted-decimal form without leading zeros.
                ArrayList ipv4Addresses = new ArrayList();
                Iterator candidateIterator = addressCandidates.iterator();
                candidateLoop:
                while (candidateIterator.hasNext()) {
                    Object candidate = candidateIterator.next();
                    // The split is capped at 6 pieces, and anything other than four dot-separated
                    // pieces skips the candidate.
                    List parts = StringUtils.split((String) candidate, new char[]{'.'}, 6);
                    if (parts.size() != 4) {
                        continue;
                    }
                    for (String part : (List<String>) parts) {
                        if (part.length() == 0 || part.length() > 3) {
                            continue candidateLoop;
                        }
                        for (int i = 0; i < part.length(); i++) {
                            if (!Character.isDigit(part.charAt(i))) {
                                continue candidateLoop;
                            }
                        }
                    }
                    // Each piece has at most 3 digits, so parseInt cannot overflow here.
                    ArrayList octets = new ArrayList(CollectionUtils2.collectionSizeOrDefault(parts));
                    Iterator partIterator = parts.iterator();
                    while (partIterator.hasNext()) {
                        octets.add(Integer.valueOf(Integer.parseInt((String) partIterator.next())));
                    }
                    for (Object octet : octets) {
                        if (((Number) octet).intValue() > 255) {
                            continue candidateLoop;
                        }
                    }
                    for (String part : (List<String>) parts) {
                        // Leading zeros are rejected: "010" skips the candidate, while a single
                        // "0" is allowed.
                        if (part.length() > 1 && part.length() > 0 && AppUtils.charEquals(part.charAt(0), '0', false)) {
                            continue candidateLoop;
                        }
                    }
                    int first = ((Number) octets.get(0)).intValue();
                    int second = ((Number) octets.get(1)).intValue();
                    int third = ((Number) octets.get(2)).intValue();
                    // A candidate is kept only if it falls in none of these ranges. For example,
                    // first octet 172 with second octet 20 lies in 172.16–31 and is skipped, and
                    // first octet 100 with second octet 70 lies in 100.64–127 and is skipped.
                    if (!(first == 0 || first == 10 || first == 127 || first >= 224 || ((first == 169 && second == 254) || ((first == 172 && 16 <= second && second < 32) || ((first == 192 && second == 168) || ((first == 100 && 64 <= second && second < 128) || ((first == 192 && second == 0 && (third == 0 || third == 2)) || ((first == 198 && 18 <= second && second < 20) || ((first == 198 && second == 51 && third == 100) || (first == 203 && second == 0 && third == 113)))))))))) {
                        ipv4Addresses.add(candidate);
                    }
                }
                // Global unicast IPv6 addresses (2000::/3) outside the 2001:db8::/32 documentation prefix.
                ArrayList ipv6Addresses = new ArrayList();
                for (Object candidate : addressCandidates) {
                    String address = (String) candidate;
                    // IPv6 candidates must contain a colon, have no surrounding whitespace, no
                    // zone suffix and no dot, which excludes forms with an embedded IPv4 part.
                    if (StringUtils.containsChar(address, ':') && address.equals(StringUtils.trim(address).toString()) && !StringUtils.containsChar(address, '%') && !StringUtils.containsChar(address, '.')) {
                        InetAddress inetAddress;
                        try {
                            // A candidate that fails to parse is skipped rather than rejected. The
                            // final count check then empties the whole list.
                            inetAddress = InetAddress.getByAddress(HaloUtils.parseNumericIpLiteral(address).getAddress());
                        } catch (Exception e) {
                            continue;
                        }
                        byte[] addressBytes = inetAddress.getAddress();
                        // InetAddress.getByAddress turns a 16-byte IPv4-mapped address into a
                        // 4-byte Inet4Address, so mapped forms fail this length test.
                        if (addressBytes.length == 16) {
                            byte firstByte = addressBytes[0];
                            // For example, a first byte of 0x2a gives 0x2a & 0xe0 = 0x20 and is
                            // accepted. A first byte of 0xfe gives 0xe0 and is not.
                            if ((firstByte & 0xe0) == 32 && ((firstByte & 0xff) != 32 || ((addressBytes[1] & 0xff) != 1 || (addressBytes[2] & 0xff) != 13 || (addressBytes[3] & 0xff) != 184))) {
                                ipv6Addresses.add(candidate);
                            }
                        }
                    }
                }
                // Every candidate must classify, with at most two of each family. Otherwise the
                // whole list becomes empty. The result lists IPv4 addresses before IPv6.
                if (ipv4Addresses.size() + ipv6Addresses.size() == addressCandidates.size() && ipv4Addresses.size() <= 2 && ipv6Addresses.size() <= 2) {
                    endpointAddresses = CollectionUtils.plus(ipv4Addresses, ipv6Addresses);
                } else {
                    endpointAddresses = CollectionsKt.emptyList();
                }
            } else {
                endpointAddresses = CollectionsKt.emptyList();
            }
            // The optional next gateway hash is kept only if it is a valid 64-hex digest that
            // differs from the current one, otherwise it becomes null.
            String nextGatewayTlsSha256 = primary.optString("gateway_tls_sha256_next", "");
            Checks.checkNotNull(nextGatewayTlsSha256);
            if (nextGatewayTlsSha256.length() <= 0) {
                nextGatewayTlsSha256 = null;
            }
            if (nextGatewayTlsSha256 == null || !sha256HexPattern.matches(nextGatewayTlsSha256) || nextGatewayTlsSha256.equals(gatewayTlsSha256)) {
                nextGatewayTlsSha256 = null;
            }
            // The assurance flag is true only for the runtime_enforced_v1 profile. The expiry in
            // milliseconds is the earlier of the assignment and session config expiries, so for
            // example 10:00 and 09:30 give 09:30.
            return new ValidatedSdpnRuntime(activation, assignment, sessionConfig, dataplaneCredential, refreshCapability, assignmentId, sessionId, sessionTenantId, sessionDeviceId, haloId, agentNodeId, endpointHost, endpointPort, gatewayTlsSha256, dnsServers, allowedRoutes, killSwitchEnforced, hex, selectedRegion, endpointAddresses, nextGatewayTlsSha256, relayTransport, verifiedTransportAssertion, Checks.areEqual(assignmentFields.get("assurance_profile"), "runtime_enforced_v1"), Math.min(Instant.parse(HaloSupportUtils.requireStringField(assignmentFields, "expires_at")).toEpochMilli(), Instant.parse(HaloSupportUtils.requireStringField(configFields, "expires_at")).toEpochMilli()));
        } catch (Throwable thrown) {
            // JSON errors, digest errors and the validation codes all leave here unchanged.
            // Writing throw satisfies the compiler because rethrow never returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Checks the pattern, then decodes, then requires 32 bytes and an exact unpadded re-encoding.
     * The round trip rejects tokens whose last character sets either of the 2 spare bits, since
     * those re-encode differently.
     */
    public static byte[] decodeCredentialToken(String token) {
        if (!base64UrlTokenPattern.matches(token)) {
            throw new IllegalArgumentException("sdpn_android_credential_token_invalid");
        }
        byte[] decoded = Base64.getUrlDecoder().decode(token);
        if (decoded.length != 32 || !Checks.areEqual(Base64.getUrlEncoder().withoutPadding().encodeToString(decoded), token)) {
            throw new IllegalArgumentException("sdpn_android_credential_token_invalid");
        }
        return decoded;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown without
        // wrapping, even when it is a checked exception.
        throw (T) thrown;
    }
}
