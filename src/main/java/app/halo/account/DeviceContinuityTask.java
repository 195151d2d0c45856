package app.halo.account;

import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.ContinuityResult;
import app.halo.session.Session;

import androidx.lifecycle.t0_2;

import app.common.util.AppUtils;
import app.emoji.HaloUtils;
import app.halo.ApiClient;
import app.halo.VerifiedDeviceEntitlementInspection;
import app.halo.common.HaloSupportUtils;
import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import clock.ContinuityCodec;
import clock.Deployment;
import clock.DeploymentDefaults;

import collections.CollectionUtils2;
import collections.Maps;

import com.lightningflow.halo.HaloAccountActivity;

import functions.TwoArgFunction;

import runtime.Checks;

import sequences.IteratorUtils;

import text.Charsets;
import text.StringUtils;

import kotlin.Pair;

import java.security.PrivateKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class DeviceContinuityTask implements TwoArgFunction<Deployment, Object, Object, Object> {
    public final int kind;
    public final ApiClient apiClient;
    public final HaloAccountActivity activity;

    @Override // functions.TwoArgFunction
    public final Object invoke(Deployment verifiedDeployment, Object obj2, Object obj3) {
        try {
            return invokeChecked(verifiedDeployment, obj2, obj3);
        } catch (Exception e) {
            throw DeviceContinuityTask.<RuntimeException>sneakyThrow(e);
        }
    }

    // Checked exceptions (JSON, signing) escape unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private Object invokeChecked(Deployment verifiedDeployment, Object obj2, Object obj3) throws Exception {
        switch (this.kind) {
            case 0: {
                ActivationStore activationStore;
                Session current = (Session) obj2;
                Activation activation = (Activation) obj3;
                Checks.checkParameterNotNull(verifiedDeployment, "verifiedDeployment");
                Checks.checkParameterNotNull(current, "current");
                String accessToken = current.token;
                Checks.checkParameterNotNull(activation, "activation");
                ApiClient apiClient = this.apiClient;
                HaloAccountActivity haloAccountActivity = this.activity;
                activationStore = haloAccountActivity.activationStore;
                if (activationStore == null) {
                    Checks.throwUninitialized("activationStore");
                    throw null;
                }
                apiClient.getClass();
                Instant sessionExpiresAt = current.expiresAt;
                String tenantId = current.tenantId;
                String activationId = activation.activationId;
                t0_2 deviceKeys = apiClient.deviceKeyStore.load();
                String deviceId = (String) deviceKeys.d;
                int i = DeploymentDefaults.version;
                String accountUrl = verifiedDeployment.accountUrl;
                Map metadata = verifiedDeployment.metadata;
                Object attestationValue = metadata.get("deployment_signing_attestation");
                Map map = null;
                if (attestationValue instanceof Map) {
                    map = (Map) attestationValue;
                }
                if (!Checks.areEqual(verifiedDeployment.baseUrl, "https://uat.examplecorp.example") || !accountUrl.equals("https://uat.examplecorp.example/api/v1/halo/account") || !Checks.areEqual(map != null ? map.get("trust_mode") : null, "uat_test_root")) {
                    throw new IllegalArgumentException("halo_continuity_deployment_invalid");
                }
                Object enrollmentValue = metadata.get("enrollment_methods");
                List list = null;
                if (enrollmentValue instanceof List) {
                    list = (List) enrollmentValue;
                }
                if (list == null || !list.contains("uat_device_entitlement")) {
                    throw new IllegalArgumentException("halo_continuity_deployment_invalid");
                }
                if (!tenantId.equals(verifiedDeployment.tenantId) || !activation.tenantId.equals(tenantId) || !Checks.areEqual(activation.deviceId, deviceId)) {
                    throw new IllegalArgumentException("halo_continuity_identity_invalid");
                }
                if (1 <= activationId.length() && activationId.length() < 129 && 1 <= deviceId.length() && deviceId.length() < 129) {
                    if (sessionExpiresAt.compareTo(Instant.now()) > 0) {
                        Map identity = Maps.mapOf(new Pair("account_sha256", ContinuityCodec.sha256Text(current.accountId)), new Pair("app_account_subject_sha256", ContinuityCodec.sha256Text(current.appAccountSubject)), new Pair("session_sha256", ContinuityCodec.sha256Text(HaloSupportUtils.requireSessionId(current.sessionId))), new Pair("device_sha256", ContinuityCodec.sha256Text("device\u0000" + deviceId)), new Pair("activation_sha256", ContinuityCodec.sha256Text("activation\u0000" + activationId)), new Pair("public_key_sha256", ContinuityCodec.sha256Bytes(Base64.getUrlDecoder().decode((String) deviceKeys.f))));
                        String challengeUrl = accountUrl.concat("/device-continuity/challenge");
                        String proveUrl = accountUrl.concat("/device-continuity/prove");
                        if (sessionExpiresAt.compareTo(Instant.now()) <= 0) {
                            throw new IllegalArgumentException("halo_account_session_expired");
                        }
                        JSONObject challengeResponse = ApiClient.requestJson(apiClient, "POST", challengeUrl, accessToken, new JSONObject().put("schema", "examplecorp.halo.account_device_continuity_begin.v1").put("tenant_id", tenantId).put("platform", "android").put("client_version", "9.0.63").put("device_sha256", Maps.requireValue("device_sha256", identity)).put("activation_sha256", Maps.requireValue("activation_sha256", identity)).put("public_key_sha256", Maps.requireValue("public_key_sha256", identity)), null, 16);
                        long sequence = activationStore.nextSequence("device_continuity");
                        JSONObject challengeJson = challengeResponse;
                        Iterator keys = challengeJson.keys();
                        Checks.checkExpressionNotNull(keys, "keys(...)");
                        Set challengeKeys = IteratorUtils.toSet(IteratorUtils.asSequence(keys));
                        Iterable expectedKeys = ContinuityCodec.CHALLENGE_KEYS;
                        if (!challengeKeys.equals(expectedKeys)) {
                            throw new IllegalArgumentException("halo_continuity_challenge_invalid");
                        }
                        int capacity = Maps.capacityFor(CollectionUtils2.sizeOrDefault(expectedKeys));
                        LinkedHashMap<Object, Object> challengeValues = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                        for (Object key : expectedKeys) {
                            challengeValues.put(key, ContinuityCodec.requireString(challengeResponse, (String) key));
                        }
                        Map challenge = challengeValues;
                        if (!Checks.areEqual(challenge.get("schema"), "examplecorp.halo.account_device_continuity_challenge.v1") || !Checks.areEqual(challenge.get("purpose"), "android_uat_device_continuity") || !Checks.areEqual(challenge.get("environment"), "uat") || !Checks.areEqual(challenge.get("deployment_id"), verifiedDeployment.deploymentId) || !Checks.areEqual(challenge.get("tenant_id"), tenantId) || !Checks.areEqual(challenge.get("session_sha256"), identity.get("session_sha256")) || !Checks.areEqual(challenge.get("platform"), "android") || !Checks.areEqual(challenge.get("signature_algorithm"), "p256-sha256") || !ContinuityCodec.ID_PATTERN.accepts((CharSequence) Maps.requireValue("challenge_id", challenge)) || !ContinuityCodec.ID_PATTERN.accepts((CharSequence) Maps.requireValue("nonce", challenge)) || sequence <= 0) {
                            throw new IllegalArgumentException("halo_continuity_challenge_invalid");
                        }
                        Instant issuedAt = ContinuityCodec.parseInstant((String) Maps.requireValue("issued_at", challenge));
                        Instant expiresAt = ContinuityCodec.parseInstant((String) Maps.requireValue("expires_at", challenge));
                        Instant validationAt = Instant.now();
                        if (!expiresAt.equals(issuedAt.plusSeconds(60L)) || validationAt.compareTo(issuedAt) < 0 || validationAt.compareTo(expiresAt) >= 0 || validationAt.compareTo(sessionExpiresAt) >= 0) {
                            throw new IllegalArgumentException("halo_continuity_challenge_expired");
                        }
                        Map proof = Maps.mapOf(new Pair("schema", "examplecorp.halo.account_device_continuity_proof.v1"), new Pair("challenge", challenge), new Pair("device_id", deviceId), new Pair("activation_id", activationId), new Pair("public_key_sha256", (String) Maps.requireValue("public_key_sha256", identity)), new Pair("client_version", "9.0.63"), new Pair("timestamp", validationAt.truncatedTo(ChronoUnit.SECONDS).toString()), new Pair("sequence", Long.valueOf(sequence)));
                        Map signedFields = new LinkedHashMap();
                        for (Map.Entry entry : (Set<Map.Entry>) proof.entrySet()) {
                            if (!Checks.areEqual((String) entry.getKey(), "challenge")) {
                                signedFields.put(entry.getKey(), entry.getValue());
                            }
                        }
                        Map requestBody = new LinkedHashMap(signedFields);
                        requestBody.putAll(Maps.mapOf(new Pair("challenge_id", Maps.requireValue("challenge_id", challenge)), new Pair("signature", HaloUtils.signPayload((PrivateKey) deviceKeys.e_2, proof))));
                        StringBuilder builder = new StringBuilder();
                        AppUtils.appendCanonicalValue(builder, proof);
                        Map requestDigests = Maps.mapOf(new Pair("challenge_sha256", ContinuityCodec.sha256Text("device-continuity-challenge\u0000" + Maps.requireValue("challenge_id", challenge))), new Pair("request_sha256", ContinuityCodec.sha256Bytes(builder.toString().getBytes(Charsets.UTF_8))));
                        LinkedHashMap bindingValues = new LinkedHashMap(identity);
                        bindingValues.putAll(requestDigests);
                        Map binding = bindingValues;
                        Instant sendAt = Instant.now();
                        if (sendAt.compareTo(issuedAt) < 0 || sendAt.compareTo(expiresAt) >= 0 || sendAt.compareTo(sessionExpiresAt) >= 0) {
                            throw new IllegalArgumentException("halo_continuity_challenge_expired");
                        }
                        JSONObject result = ApiClient.requestJson(apiClient, "POST", proveUrl, accessToken, new JSONObject(requestBody), null, 16);
                        Instant receivedAt = Instant.now();
                        if (receivedAt.compareTo(issuedAt) < 0 || receivedAt.compareTo(expiresAt) >= 0 || receivedAt.compareTo(sessionExpiresAt) >= 0) {
                            throw new IllegalArgumentException("halo_continuity_challenge_expired");
                        }
                        Iterator resultKeys = result.keys();
                        Checks.checkExpressionNotNull(resultKeys, "keys(...)");
                        if (IteratorUtils.toSet(IteratorUtils.asSequence(resultKeys)).equals(ContinuityCodec.RESULT_KEYS) && Checks.areEqual(result.opt("schema"), "examplecorp.halo.account_device_continuity_result.v1") && Checks.areEqual(result.opt("platform"), "android") && Checks.areEqual(result.opt("client_version"), "9.0.63") && Checks.areEqual(result.opt("consumed"), Boolean.TRUE)) {
                            Iterator it = binding.entrySet().iterator();
                            while (it.hasNext()) {
                                Map.Entry entry = (Map.Entry) it.next();
                                if (!Checks.areEqual(result.opt((String) entry.getKey()), (String) entry.getValue())) {
                                    throw new IllegalArgumentException("halo_continuity_result_binding_invalid");
                                }
                            }
                            String registeredVersion = ContinuityCodec.requireString(result, "registered_client_version");
                            if (1 <= registeredVersion.length() && registeredVersion.length() < 65) {
                                Instant verifiedAt = ContinuityCodec.parseInstant(ContinuityCodec.requireString(result, "verified_at"));
                                if (!ContinuityCodec.parseInstant(ContinuityCodec.requireString(result, "expires_at")).equals(expiresAt) || verifiedAt.compareTo(issuedAt) < 0 || verifiedAt.compareTo(expiresAt) >= 0 || verifiedAt.compareTo(receivedAt) > 0) {
                                    throw new IllegalArgumentException("halo_continuity_result_time_invalid");
                                }
                                return new ContinuityResult((String) Maps.requireValue("account_sha256", binding), (String) Maps.requireValue("app_account_subject_sha256", binding), (String) Maps.requireValue("session_sha256", binding), (String) Maps.requireValue("device_sha256", binding), (String) Maps.requireValue("activation_sha256", binding), (String) Maps.requireValue("public_key_sha256", binding), (String) Maps.requireValue("challenge_sha256", binding), (String) Maps.requireValue("request_sha256", binding), registeredVersion, verifiedAt, expiresAt, 1);
                            }
                            throw new IllegalArgumentException("halo_continuity_result_invalid");
                        }
                        throw new IllegalArgumentException("halo_continuity_result_invalid");
                    }
                    throw new IllegalArgumentException("halo_account_session_expired");
                }
                throw new IllegalArgumentException("halo_continuity_identity_invalid");
            }
            case 1: {
                ActivationStore activationStore;
                Activation activation = (Activation) obj2;
                VerifiedDeviceEntitlementInspection verifiedDeviceEntitlementInspection = (VerifiedDeviceEntitlementInspection) obj3;
                Checks.checkParameterNotNull(verifiedDeployment, "verifiedDeployment");
                Checks.checkParameterNotNull(activation, "activation");
                JSONObject sdpnStatus = null;
                HaloTunnelProofSnapshot snapshot = HaloTunnelProofStore.get();
                if (snapshot != null) {
                    HaloTunnelProofSnapshot haloTunnelProofSnapshot = snapshot.serviceActive ? snapshot : null;
                    if (haloTunnelProofSnapshot != null) {
                        String sessionId = haloTunnelProofSnapshot.sessionId;
                        String sessionConfigSha256 = haloTunnelProofSnapshot.sessionConfigSha256;
                        if (sessionId != null && !StringUtils.isBlank(sessionId) && sessionConfigSha256 != null && !StringUtils.isBlank(sessionConfigSha256)) {
                            sdpnStatus = new JSONObject().put("schema", "examplecorp.sdpn.active_session_status.v1").put("session_id", sessionId).put("session_config_sha256", sessionConfigSha256);
                        }
                    }
                }
                if (verifiedDeviceEntitlementInspection == null) {
                    ApiClient apiClient = this.apiClient;
                    activationStore = this.activity.activationStore;
                    if (activationStore == null) {
                        Checks.throwUninitialized("activationStore");
                        throw null;
                    }
                    return ApiClient.syncWithoutInspection(apiClient, verifiedDeployment, activation, activationStore, sdpnStatus, null, null, false, 112);
                }
                ApiClient apiClient = this.apiClient;
                activationStore = this.activity.activationStore;
                if (activationStore == null) {
                    Checks.throwUninitialized("activationStore");
                    throw null;
                }
                return ApiClient.syncWithInspection(apiClient, verifiedDeployment, activation, activationStore, verifiedDeviceEntitlementInspection, sdpnStatus, null, 96);
            }
            default: {
                ActivationStore activationStore;
                Activation activation = (Activation) obj2;
                Session session = (Session) obj3;
                Checks.checkParameterNotNull(verifiedDeployment, "verifiedDeployment");
                Checks.checkParameterNotNull(activation, "activation");
                Checks.checkParameterNotNull(session, "current");
                ApiClient apiClient = this.apiClient;
                HaloAccountActivity haloAccountActivity = this.activity;
                activationStore = haloAccountActivity.activationStore;
                if (activationStore == null) {
                    Checks.throwUninitialized("activationStore");
                    throw null;
                }
                return apiClient.syncAccount(verifiedDeployment, activation, activationStore, session, null);
            }
        }
    }

    public DeviceContinuityTask(ApiClient apiClient, HaloAccountActivity haloAccountActivity, int i) {
        this.kind = i;
        this.apiClient = apiClient;
        this.activity = haloAccountActivity;
    }
}
