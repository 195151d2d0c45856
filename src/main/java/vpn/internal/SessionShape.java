package vpn.internal;

import androidx.activity.f_2;

import runtime.Checks;

import java.util.ArrayList;

public final class SessionShape {
    public final ArrayList allowedRoutes;
    public final String agentNodeId;
    public final ArrayList dnsServers;
    public final String deviceId;
    public final boolean killSwitchRequired;
    public final String policyBindingSha256;
    public final boolean runtimeEnforced;
    public final String tenantId;

    /**
     * Only policyBindingSha256 is null-checked, but equals and hashCode call methods on the three
     * ids and both lists, so those must be non-null too.
     */
    public SessionShape(String str, String str2, String str3, boolean z, ArrayList arrayList, ArrayList arrayList2, String str4, boolean z2) {
        Checks.checkNotNullParameter(str4, "policyBindingSha256");
        this.tenantId = str;
        this.deviceId = str2;
        this.agentNodeId = str3;
        this.killSwitchRequired = z;
        // The lists are kept without copying. Changing them later alters equals and hashCode,
        // which upsets lookups in hash-based collections.
        this.allowedRoutes = arrayList;
        this.dnsServers = arrayList2;
        this.policyBindingSha256 = str4;
        this.runtimeEnforced = z2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SessionShape)) {
            return false;
        }
        SessionShape sessionShape = (SessionShape) obj;
        // List comparison is ordered, so the same routes in another order make a different shape.
        return this.tenantId.equals(sessionShape.tenantId) && this.deviceId.equals(sessionShape.deviceId) && this.agentNodeId.equals(sessionShape.agentNodeId) && this.killSwitchRequired == sessionShape.killSwitchRequired && this.allowedRoutes.equals(sessionShape.allowedRoutes) && this.dnsServers.equals(sessionShape.dnsServers) && Checks.areEqual(this.policyBindingSha256, sessionShape.policyBindingSha256) && this.runtimeEnforced == sessionShape.runtimeEnforced;
    }

    public final int hashCode() {
        // Folds in the same eight fields that equals compares.
        return Boolean.hashCode(this.runtimeEnforced) + f_2.f((this.dnsServers.hashCode() + ((this.allowedRoutes.hashCode() + f_2.g(f_2.f(f_2.f(this.tenantId.hashCode() * 31, 31, this.deviceId), 31, this.agentNodeId), 31, this.killSwitchRequired)) * 31)) * 31, 31, this.policyBindingSha256);
    }

    public final String toString() {
        String str = this.tenantId;
        String str2 = this.deviceId;
        String str3 = this.agentNodeId;
        boolean z = this.killSwitchRequired;
        ArrayList arrayList = this.allowedRoutes;
        ArrayList arrayList2 = this.dnsServers;
        String str4 = this.policyBindingSha256;
        boolean z2 = this.runtimeEnforced;
        // The output is labeled HaloSessionShape rather than the class name, and it prints the
        // policy binding hash in full.
        StringBuilder m = f_2.m("HaloSessionShape(tenantId=", str, ", deviceId=", str2, ", agentNodeId=");
        m.append(str3);
        m.append(", killSwitchRequired=");
        m.append(z);
        m.append(", allowedRoutes=");
        m.append(arrayList);
        m.append(", dnsServers=");
        m.append(arrayList2);
        m.append(", policyBindingSha256=");
        m.append(str4);
        m.append(", runtimeEnforced=");
        m.append(z2);
        m.append(")");
        return m.toString();
    }
}
