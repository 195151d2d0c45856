package com.lightningflow.halo;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.halo.ApiClient;
import app.halo.session.Activation;
import app.halo.session.ActivationStore;
import app.halo.session.Session;
import app.halo.session.SessionStore;
import app.halo.ui.HaloTunnelProofSnapshot;
import app.halo.ui.HaloTunnelProofStore;

import backend.HaloBackendStandIn;

import clock.AndroidPlatform;
import clock.Deployment;
import clock.DeploymentVerifier;

import com.lightningflow.halo.host.HaloHost;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayStandIn;

import vpn.internal.ConnectIntentStore;

/** Drives HaloVpnService without the screen: the state the app leaves behind, and the tunnel's snapshots. */
public final class ServiceRun {
    private ServiceRun() {
    }

    /** What sign-in, activation, the disclosure and the connect button leave behind. */
    public static long signInActivateAndRequest(HaloBackendStandIn backend, boolean entitled) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiClient api = new ApiClient(new DeploymentVerifier(), new AndroidPlatform(app), app, () -> Boolean.TRUE);
        Deployment deployment = api.resolveDeployment(null);
        Session session = api.signInWithPassword(deployment, backend.reviewUsername(), backend.reviewPassword());
        new SessionStore(app).save(session);
        if (entitled) {
            backend.setEntitlement("review@vpn.example", "halo_plus_monthly", Instant.now().plus(Duration.ofDays(30)));
        }
        Activation activation = api.activate(session, deployment);
        // Stored as SqliteEventStoreWork stores it: AES/GCM under the activation store's key.
        ActivationStore store = new ActivationStore(app);
        JSONObject json = new JSONObject().put("activation_id", activation.activationId).put("tenant_id", activation.tenantId)
                .put("device_id", activation.deviceId).put("product_id", activation.productId)
                .put("activated_at", activation.activatedAt.toString());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey());
        byte[] sealed = cipher.doFinal(json.toString().getBytes(StandardCharsets.UTF_8));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        assertTrue(store.prefs.edit().putString("iv", base64.encodeToString(cipher.getIV()))
                .putString("ciphertext", base64.encodeToString(sealed)).commit());
        app.getSharedPreferences("halo_vpn_disclosure", 0).edit().putString("accepted_version", "2026-11-17").commit();
        ConnectIntentStore intents = new ConnectIntentStore(app);
        intents.requestConnect();
        return intents.getConnectGeneration();
    }

    /**
     * The host's internet network with the VPN permission granted, and the gateway stand-in whose
     * pin and addresses the backend signs; routed, its public address reaches it directly.
     */
    public static GatewayStandIn startGateway(HaloBackendStandIn backend, boolean routed) throws Exception {
        HaloHost.install();
        HaloHost.grantVpnPermission();
        GatewayStandIn gateway = new GatewayStandIn("gw1.sdpn.halo.test", "node-standin-1", backend::isSignedByDeployment);
        backend.setGateway(gateway.endpoint(), gateway.nodeId(), gateway.certificateSha256(),
                List.of(GatewayStandIn.DNS_IPV4, GatewayStandIn.DNS_IPV6), List.of(GatewayStandIn.PUBLIC_IPV4));
        if (routed) {
            HaloHost.route(GatewayStandIn.PUBLIC_IPV4, gateway.port());
        }
        return gateway;
    }

    public static HaloTunnelProofSnapshot await(Predicate<HaloTunnelProofSnapshot> wanted) throws Exception {
        long end = System.currentTimeMillis() + 40_000;
        while (System.currentTimeMillis() < end) {
            HaloHost.run(100);
            HaloTunnelProofSnapshot snapshot = HaloTunnelProofStore.get();
            if (snapshot != null && wanted.test(snapshot)) {
                return snapshot;
            }
        }
        throw new AssertionError("state not reached; last " + HaloTunnelProofStore.get());
    }
}
