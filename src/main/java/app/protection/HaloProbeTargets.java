/*
 * Immutable pair of probe targets, checked non-null at construction so equals and hashCode can use
 * both fields without null checks.
 */
package app.protection;

import runtime.Checks;

/**
 * The two witness route targets of one empirical phase, one per address family. Both must be
 * present: the stable phases probe both families.
 */
public final class HaloProbeTargets {
    public final ProbeTarget ipv4;
    public final ProbeTarget ipv6;

    public HaloProbeTargets(ProbeTarget ipv4, ProbeTarget ipv6) {
        // A missing target is rejected here rather than later, because hashCode dereferences both
        // fields directly.
        Checks.requireParameter(ipv4, "ipv4");
        Checks.requireParameter(ipv6, "ipv6");
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HaloProbeTargets)) {
            return false;
        }
        HaloProbeTargets that = (HaloProbeTargets) other;
        return Checks.areEqual(this.ipv4, that.ipv4) && Checks.areEqual(this.ipv6, that.ipv6);
    }

    @Override
    public int hashCode() {
        // ipv4's hash times 31 plus ipv6's hash, built from the same two fields equals compares.
        return this.ipv6.hashCode() + (this.ipv4.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "HaloCloudflareProbeTargets(ipv4=" + this.ipv4 + ", ipv6=" + this.ipv6 + ')';
    }
}
