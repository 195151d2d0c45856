/*
 * A value type with final fields that describes a session: tenant, device and agent ids, kill
 * switch and runtime enforcement flags, allowed routes, DNS servers and a policy binding hash,
 * with field-by-field equality and hashing.
 */
package vpn.internal;

import androidx.activity.f_2;

import runtime.Checks;

import java.util.ArrayList;

public final class SessionShape {
    /**
     * These are mutable lists behind final references, so changing their contents while a shape is
     * used as a map key would change its hash.
     */
    public final ArrayList allowedRoutes;
    public final String agentNodeId;
    public final ArrayList dnsServers;
    public final String deviceId;
    public final boolean killSwitchRequired;
    public final String policyBindingSha256;
    public final boolean runtimeEnforced;
    public final String tenantId;

    public SessionShape(String tenantId, String deviceId, String agentNodeId, boolean killSwitchRequired, ArrayList allowedRoutes, ArrayList dnsServers, String policyBindingSha256, boolean runtimeEnforced) {
        // Only the policy binding hash is null-checked here, but equals and hashCode dereference
        // the three ids, so those must be non-null as well.
        Checks.checkNotNullParameter(policyBindingSha256, "policyBindingSha256");
        this.tenantId = tenantId;
        this.deviceId = deviceId;
        this.agentNodeId = agentNodeId;
        this.killSwitchRequired = killSwitchRequired;
        this.allowedRoutes = allowedRoutes;
        this.dnsServers = dnsServers;
        this.policyBindingSha256 = policyBindingSha256;
        this.runtimeEnforced = runtimeEnforced;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionShape)) {
            return false;
        }
        SessionShape sessionShape = (SessionShape) obj;
        // Route and DNS lists compare in order, so [a, b] and [b, a] make different shapes, unlike
        // the set comparison in ListExtension.
        return this.tenantId.equals(sessionShape.tenantId) && this.deviceId.equals(sessionShape.deviceId) && this.agentNodeId.equals(sessionShape.agentNodeId) && this.killSwitchRequired == sessionShape.killSwitchRequired && this.allowedRoutes.equals(sessionShape.allowedRoutes) && this.dnsServers.equals(sessionShape.dnsServers) && Checks.areEqual(this.policyBindingSha256, sessionShape.policyBindingSha256) && this.runtimeEnforced == sessionShape.runtimeEnforced;
    }

    public final int hashCode() {
        // Mixes all eight fields that equals compares, so equal shapes hash equally; any change to
        // equals needs a matching change here.
        return Boolean.hashCode(this.runtimeEnforced) + f_2.f((this.dnsServers.hashCode() + ((this.allowedRoutes.hashCode() + f_2.g(f_2.f(f_2.f(this.tenantId.hashCode() * 31, 31, this.deviceId), 31, this.agentNodeId), 31, this.killSwitchRequired)) * 31)) * 31, 31, this.policyBindingSha256);
    }

    public final String toString() {
        StringBuilder m = f_2.m("HaloSessionShape(tenantId=", this.tenantId, ", deviceId=", this.deviceId, ", agentNodeId=");
        m.append(this.agentNodeId);
        m.append(", killSwitchRequired=");
        m.append(this.killSwitchRequired);
        m.append(", allowedRoutes=");
        m.append(this.allowedRoutes);
        m.append(", dnsServers=");
        m.append(this.dnsServers);
        m.append(", policyBindingSha256=");
        m.append(this.policyBindingSha256);
        m.append(", runtimeEnforced=");
        m.append(this.runtimeEnforced);
        m.append(")");
        return m.toString();
    }
}
