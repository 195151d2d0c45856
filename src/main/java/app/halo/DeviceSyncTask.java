/*
 * Performs one authenticated device-sync call for an activation. It first checks that the
 * activation belongs to this device and, when it is account-bound, to the deployment's account. It
 * then builds a versioned request body with a fresh timestamp, nonce and sequence, the advertised
 * native capabilities, client preferences, and optional session and region data. The body is
 * posted to the deployment's device-sync URL, and the reply is accepted only if it confirms the
 * same activation and device. Failures leave a() unwrapped, including checked ones.
 */
package app.halo;

import app.halo.session.AccountBinding;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;

import android.net.VpnService;

import c4.i_2;

import clock.AllowedOrigins;
import clock.AndroidPlatform;
import clock.Deployment;

import e1.h0_2;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class DeviceSyncTask implements b4.a_2 {
    public final Activation activation;
    public final ApiClient client;
    /**
     * Supplies the request sequence number, drawn under the key device_sync.
     */
    public final ActivationStore sequences;
    public final boolean killSwitchEnabled;
    /**
     * Optional; when null, current_session_status is left out of the request body.
     */
    public final JSONObject currentSession;
    /**
     * Sent as region_settings and left out when null.
     */
    public final Map regionSettings;
    public final Deployment deployment;
    public final VpnService vpnService;

    public DeviceSyncTask(Activation activation, ApiClient apiClient, ActivationStore activationStore, boolean killSwitchEnabled, JSONObject currentSession, Map regionSettings, Deployment deployment, VpnService vpnService) {
        this.activation = activation;
        this.client = apiClient;
        this.sequences = activationStore;
        this.killSwitchEnabled = killSwitchEnabled;
        this.currentSession = currentSession;
        this.regionSettings = regionSettings;
        this.deployment = deployment;
        this.vpnService = vpnService;
    }

    @Override
    public final Object a() {
        try {
            JSONObject response;
            Activation activation = this.activation;
            String deviceId = activation.deviceId;
            String activationId = activation.activationId;
            AccountBinding accountBinding = activation.accountBinding;
            AndroidPlatform androidPlatform = this.client.platform;
            // Rejects an activation issued for a different device id before any network work, so
            // nothing is sent for it.
            if (!i_2.a(deviceId, androidPlatform.deviceId())) {
                throw new IllegalArgumentException("halo_activation_device_binding_invalid");
            }
            Deployment deployment = this.deployment;
            // An account-bound activation needs a deployment that is account-bound and has the
            // same accountId. Activations without a binding skip this check.
            if (accountBinding != null && (!AllowedOrigins.isAccountBound(deployment) || !accountBinding.accountId.equals(deployment.accountId))) {
                throw new IllegalArgumentException("halo_account_entitlement_binding_invalid");
            }
            // Thirteen request fields in a fixed order; those whose value is null are dropped
            // further down.
            q3.a_2[] pairArr = new q3.a_2[13];
            pairArr[0] = new q3.a_2("schema", "lightningflow.halo.device_sync.v1");
            pairArr[1] = new q3.a_2("activation_id", activationId);
            String platformDeviceId = androidPlatform.deviceId();
            pairArr[2] = new q3.a_2("device_id", platformDeviceId);
            pairArr[3] = new q3.a_2("platform", "android");
            String instant = Instant.now().toString();
            pairArr[4] = new q3.a_2("timestamp", instant);
            String uuid = UUID.randomUUID().toString();
            i_2.d(uuid, "toString(...)");
            // The nonce is derived from a new random UUID, so each call sends a fresh one.
            String nonce = h4.n_2.g0(uuid, "-", "");
            pairArr[5] = new q3.a_2("nonce", nonce);
            // The sequence is drawn before posting, so each request carries its own number from
            // the store.
            Long sequence = this.sequences.nextSequence("device_sync");
            pairArr[6] = new q3.a_2("sequence", sequence);
            String[] strArr = {"sdpn_ed25519_session_config_v2", "sdpn_signed_transport_assertion_v1", "halo_android_sdpn_jni_v1", "halo_cloudflare_relay_v1", "halo_cloudflare_empirical_android_v4", "halo_connection_region_v1", "halo_connection_region_v2", "sdpn_direct_node_host_v1", "sdpn_signed_node_endpoint_v1"};
            List baseCapabilities = r3.d_2.Y(strArr);
            // Account-bound activations add the account provider continuity capability after the
            // nine base capabilities.
            List accountCapabilities = accountBinding != null ? h0_2.w("halo_android_account_provider_continuity_v1") : r3.m_2.c;
            ArrayList nativeCapabilities = r3.e.c0(baseCapabilities, accountCapabilities);
            pairArr[7] = new q3.a_2("native_capabilities", nativeCapabilities);
            q3.a_2[] pairArr2 = new q3.a_2[2];
            pairArr2[0] = new q3.a_2("auto_connect", Boolean.TRUE);
            // auto_connect is always true; only the kill switch preference follows the constructor
            // argument.
            pairArr2[1] = new q3.a_2("kill_switch_enabled", Boolean.valueOf(this.killSwitchEnabled));
            pairArr[8] = new q3.a_2("client_preferences", r3.r_2.O(pairArr2));
            // The session is converted to a map only when present. A null stays null here and is
            // removed by the filter.
            pairArr[9] = new q3.a_2("current_session_status", this.currentSession != null ? JsonUtils.toMap(this.currentSession) : null);
            pairArr[10] = new q3.a_2("region_settings", this.regionSettings);
            pairArr[11] = new q3.a_2("supported_protection_profiles", h0_2.w("runtime_enforced_v1"));
            pairArr[12] = new q3.a_2("legacy_compatibility", r3.n_2.c);
            Map payload = r3.r_2.O(pairArr);
            // Null values are left out of the request body
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            // For example, with no current session and null regionSettings, the body carries 11 of
            // the 13 keys.
            for (Map.Entry entry : (Set<Map.Entry>) payload.entrySet()) {
                if (entry.getValue() != null) {
                    linkedHashMap.put(entry.getKey(), entry.getValue());
                }
            }
            try {
                response = this.client.postJson(deployment.deviceSyncUrl, linkedHashMap, this.vpnService);
            } catch (ApiException e) {
                // A region_unavailable API error is raised again as
                // halo_assignment_region_unavailable with the original as cause. Every other
                // ApiException passes through unchanged.
                if (i_2.a(e.code, "region_unavailable")) {
                    throw new IllegalStateException("halo_assignment_region_unavailable", e);
                }
                throw e;
            }
            // optBoolean yields false for a missing key, while getString throws when activationId
            // or deviceId is absent. The reply must echo this activation and the platform's
            // current device id.
            if (response.optBoolean("ok") && response.optBoolean("authenticated") && i_2.a(response.getString("activationId"), activationId) && i_2.a(response.getString("deviceId"), androidPlatform.deviceId())) {
                return response;
            }
            throw new IllegalArgumentException("halo_device_sync_response_invalid");
        } catch (Throwable thrown) {
            // Everything caught, including checked JSON errors, is thrown again as the same object
            // rather than wrapped.
            throw rethrow(thrown);
        }
    }

    // Lets checked exceptions pass through a(), which declares none
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable leaves unchanged. The
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
