/*
 * Holds one SDPN runtime session's values: the activation; the assignment, config, credential and
 * refresh JSON objects; identity strings; the control endpoint and TLS pin strings; DNS and route
 * lists; flags; an optional transport assertion result; and an authority expiry. The constructor
 * stores each argument as given, without checks or copies. The class adds getters for four fields
 * plus field-by-field equals, hashCode and toString. The final fields cannot be reassigned, but
 * the two ArrayList fields and the JSON objects can still change underneath.
 */
package app.protection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.halo.session.Activation;
import androidx.activity.f_2;
import androidx.emoji2.text.w_2;
import app.halo.HaloRegionPreference;
import c4.i_2;

public final class ValidatedSdpnRuntime {
    public final Activation activation;
    public final JSONObject assignment;
    public final JSONObject config;
    public final JSONObject credential;
    public final JSONObject refreshCapability;
    public final String assignmentId;
    public final String sessionId;
    public final String tenantId;
    public final String deviceId;
    public final String haloId;
    public final String agentNodeId;
    public final String controlHost;
    /**
     * Compared with == and hashed by Integer.hashCode, which is the port value itself.
     */
    public final int controlPort;
    public final String gatewayTlsSha256;
    /**
     * This is the caller's own ArrayList, so changes through either reference alter this object's
     * equality and hash.
     */
    public final ArrayList<String> dnsServers;
    public final ArrayList<String> allowedRoutes;
    public final boolean killSwitchRequired;
    public final String configSha256;
    /**
     * May be null; hashCode counts a null here as 0.
     */
    public final HaloRegionPreference regionPreference;
    public final List<String> signedNodeAddresses;
    /**
     * May be null; hashCode counts a null here as 0.
     */
    public final String gatewayNextTlsSha256;
    public final boolean usesRelay;
    /**
     * May be null; hashCode counts a null here as 0.
     */
    public final w_2 transportAssertion;
    public final boolean runtimeEnforced;
    public final long authorityExpiresAtMs;

    /**
     * No argument is validated. activation, the four JSON objects, the six id strings,
     * gatewayTlsSha256, both lists and signedNodeAddresses must be non-null, or equals throws
     * NullPointerException.
     */
    public ValidatedSdpnRuntime(Activation activation, JSONObject assignment, JSONObject config, JSONObject credential, JSONObject refreshCapability, String assignmentId, String sessionId, String tenantId, String deviceId, String haloId, String agentNodeId, String controlHost, int controlPort, String gatewayTlsSha256, ArrayList<String> dnsServers, ArrayList<String> allowedRoutes, boolean killSwitchRequired, String configSha256, HaloRegionPreference regionPreference, List<String> signedNodeAddresses, String gatewayNextTlsSha256, boolean usesRelay, w_2 transportAssertion, boolean runtimeEnforced, long authorityExpiresAtMs) {
        this.activation = activation;
        this.assignment = assignment;
        this.config = config;
        this.credential = credential;
        this.refreshCapability = refreshCapability;
        this.assignmentId = assignmentId;
        this.sessionId = sessionId;
        this.tenantId = tenantId;
        this.deviceId = deviceId;
        this.haloId = haloId;
        this.agentNodeId = agentNodeId;
        this.controlHost = controlHost;
        this.controlPort = controlPort;
        this.gatewayTlsSha256 = gatewayTlsSha256;
        this.dnsServers = dnsServers;
        this.allowedRoutes = allowedRoutes;
        this.killSwitchRequired = killSwitchRequired;
        this.configSha256 = configSha256;
        this.regionPreference = regionPreference;
        this.signedNodeAddresses = signedNodeAddresses;
        this.gatewayNextTlsSha256 = gatewayNextTlsSha256;
        this.usesRelay = usesRelay;
        this.transportAssertion = transportAssertion;
        this.runtimeEnforced = runtimeEnforced;
        this.authorityExpiresAtMs = authorityExpiresAtMs;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<String> getAllowedRoutes() {
        return this.allowedRoutes;
    }

    /**
     * Same list object as dnsServers, still shared with the constructor's caller.
     */
    public List<String> getDnsServers() {
        return this.dnsServers;
    }

    public boolean isKillSwitchRequired() {
        return this.killSwitchRequired;
    }

    public HaloRegionPreference getRegionPreference() {
        return this.regionPreference;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ValidatedSdpnRuntime)) {
            return false;
        }
        ValidatedSdpnRuntime validatedSdpnRuntime = (ValidatedSdpnRuntime) other;
        // Short-circuits in field declaration order. org.json's JSONObject does not override
        // equals, so the four JSON fields match only when both runtimes hold the very same
        // objects.
        return this.activation.equals(validatedSdpnRuntime.activation) && this.assignment.equals(validatedSdpnRuntime.assignment) && this.config.equals(validatedSdpnRuntime.config) && this.credential.equals(validatedSdpnRuntime.credential) && this.refreshCapability.equals(validatedSdpnRuntime.refreshCapability) && this.assignmentId.equals(validatedSdpnRuntime.assignmentId) && this.sessionId.equals(validatedSdpnRuntime.sessionId) && this.tenantId.equals(validatedSdpnRuntime.tenantId) && this.deviceId.equals(validatedSdpnRuntime.deviceId) && this.haloId.equals(validatedSdpnRuntime.haloId) && this.agentNodeId.equals(validatedSdpnRuntime.agentNodeId) && i_2.a(this.controlHost, validatedSdpnRuntime.controlHost) && this.controlPort == validatedSdpnRuntime.controlPort && this.gatewayTlsSha256.equals(validatedSdpnRuntime.gatewayTlsSha256) && this.dnsServers.equals(validatedSdpnRuntime.dnsServers) && this.allowedRoutes.equals(validatedSdpnRuntime.allowedRoutes) && this.killSwitchRequired == validatedSdpnRuntime.killSwitchRequired && i_2.a(this.configSha256, validatedSdpnRuntime.configSha256) && i_2.a(this.regionPreference, validatedSdpnRuntime.regionPreference) && this.signedNodeAddresses.equals(validatedSdpnRuntime.signedNodeAddresses) && i_2.a(this.gatewayNextTlsSha256, validatedSdpnRuntime.gatewayNextTlsSha256) && this.usesRelay == validatedSdpnRuntime.usesRelay && i_2.a(this.transportAssertion, validatedSdpnRuntime.transportAssertion) && this.runtimeEnforced == validatedSdpnRuntime.runtimeEnforced && this.authorityExpiresAtMs == validatedSdpnRuntime.authorityExpiresAtMs;
    }

    public int hashCode() {
        // Follows field declaration order, multiplying the running total by 31 between fields. The
        // JSON fields contribute identity hashes for the same reason as in equals.
        int result = this.activation.hashCode() * 31;
        result = (this.assignment.hashCode() + result) * 31;
        result = (this.config.hashCode() + result) * 31;
        result = (this.credential.hashCode() + result) * 31;
        int stringsHash = f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f(f_2.f((this.refreshCapability.hashCode() + result) * 31, 31, this.assignmentId), 31, this.sessionId), 31, this.tenantId), 31, this.deviceId), 31, this.haloId), 31, this.agentNodeId), 31, this.controlHost);
        int portHash = f_2.f((Integer.hashCode(this.controlPort) + stringsHash) * 31, 31, this.gatewayTlsSha256);
        int dnsHash = (this.dnsServers.hashCode() + portHash) * 31;
        int routesHash = f_2.f(f_2.g((this.allowedRoutes.hashCode() + dnsHash) * 31, 31, this.killSwitchRequired), 31, this.configSha256);
        HaloRegionPreference haloRegionPreference = this.regionPreference;
        int regionHash = (routesHash + (haloRegionPreference == null ? 0 : haloRegionPreference.hashCode())) * 31;
        int addressesHash = (this.signedNodeAddresses.hashCode() + regionHash) * 31;
        String nextTlsSha256 = this.gatewayNextTlsSha256;
        int relayHash = f_2.g((addressesHash + (nextTlsSha256 == null ? 0 : nextTlsSha256.hashCode())) * 31, 31, this.usesRelay);
        w_2 assertion = this.transportAssertion;
        int enforcedHash = f_2.g((relayHash + (assertion != null ? assertion.hashCode() : 0)) * 31, 31, this.runtimeEnforced);
        // authorityExpiresAtMs is added last with no further multiply. Long.hashCode folds the
        // high 32 bits into the low ones, so 1 hashes to 1.
        return Long.hashCode(this.authorityExpiresAtMs) + enforcedHash;
    }

    public String toString() {
        // Prints every field, including the full credential and refreshCapability JSON, so the
        // output carries whatever those objects hold.
        return "HaloValidatedSdpnRuntime(activation=" + this.activation + ", assignment=" + this.assignment + ", config=" + this.config + ", credential=" + this.credential + ", refreshCapability=" + this.refreshCapability + ", assignmentId=" + this.assignmentId + ", sessionId=" + this.sessionId + ", tenantId=" + this.tenantId + ", deviceId=" + this.deviceId + ", haloId=" + this.haloId + ", agentNodeId=" + this.agentNodeId + ", controlHost=" + this.controlHost + ", controlPort=" + this.controlPort + ", gatewayTlsSha256=" + this.gatewayTlsSha256 + ", dnsServers=" + this.dnsServers + ", allowedRoutes=" + this.allowedRoutes + ", killSwitchRequired=" + this.killSwitchRequired + ", configSha256=" + this.configSha256 + ", regionPreference=" + this.regionPreference + ", signedNodeAddresses=" + this.signedNodeAddresses + ", gatewayNextTlsSha256=" + this.gatewayNextTlsSha256 + ", usesRelay=" + this.usesRelay + ", transportAssertion=" + this.transportAssertion + ", runtimeEnforced=" + this.runtimeEnforced + ", authorityExpiresAtMs=" + this.authorityExpiresAtMs + ')';
    }
}
