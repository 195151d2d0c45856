/*
 * Immutable value type whose equality covers all three counters, so two snapshots compare equal
 * only when every count matches.
 */
package app.protection;

/**
 * A snapshot of HaloEmpiricalObserver's three match counters: packets to the IPv4 route target,
 * packets to the IPv6 route target, and packets carrying the challenge's DNS name.
 */
public final class HaloEmpiricalCounts {
    public final long ipv4Packets;
    public final long ipv6Packets;
    public final long dnsPackets;

    public HaloEmpiricalCounts(long ipv4Packets, long ipv6Packets, long dnsPackets) {
        this.ipv4Packets = ipv4Packets;
        this.ipv6Packets = ipv6Packets;
        this.dnsPackets = dnsPackets;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HaloEmpiricalCounts)) {
            return false;
        }
        HaloEmpiricalCounts that = (HaloEmpiricalCounts) other;
        return this.ipv4Packets == that.ipv4Packets && this.ipv6Packets == that.ipv6Packets
                && this.dnsPackets == that.dnsPackets;
    }

    @Override
    public int hashCode() {
        // The usual 31-based combination ((ipv4 * 31) + ipv6) * 31 + dns over exactly the fields
        // equals compares; counts 1, 2 and 3 give (31 + 2) * 31 + 3 = 1026, since Long.hashCode of
        // a small value is the value itself.
        return Long.hashCode(this.dnsPackets)
                + ((Long.hashCode(this.ipv6Packets) + (Long.hashCode(this.ipv4Packets) * 31)) * 31);
    }

    @Override
    public String toString() {
        return "HaloEmpiricalCounts(ipv4Packets=" + this.ipv4Packets + ", ipv6Packets=" + this.ipv6Packets
                + ", dnsPackets=" + this.dnsPackets + ')';
    }
}
