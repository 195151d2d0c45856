/*
 * Holds the six traffic counters that SdpnSession.counters() builds from a native long array,
 * taking elements 0 to 5 in constructor order. The order is transport receive and send bytes, then
 * tunnel receive packets and bytes, then tunnel send packets and bytes. That caller rejects arrays
 * of another length or with negative values; the constructor itself checks nothing.
 */
package app.protection;

public final class SdpnCounters {
    public final long transportRxBytes;
    public final long transportTxBytes;
    public final long tunnelRxPackets;
    public final long tunnelRxBytes;
    public final long tunnelTxPackets;
    public final long tunnelTxBytes;

    /**
     * Argument order must match the native array order. All six parameters are long, so a swap
     * would still compile and go unnoticed.
     */
    public SdpnCounters(
            long transportRxBytes,
            long transportTxBytes,
            long tunnelRxPackets,
            long tunnelRxBytes,
            long tunnelTxPackets,
            long tunnelTxBytes
    ) {
        this.transportRxBytes = transportRxBytes;
        this.transportTxBytes = transportTxBytes;
        this.tunnelRxPackets = tunnelRxPackets;
        this.tunnelRxBytes = tunnelRxBytes;
        this.tunnelTxPackets = tunnelTxPackets;
        this.tunnelTxBytes = tunnelTxBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SdpnCounters value)) return false;
        if (transportRxBytes != value.transportRxBytes) return false;
        if (transportTxBytes != value.transportTxBytes) return false;
        if (tunnelRxPackets != value.tunnelRxPackets) return false;
        if (tunnelRxBytes != value.tunnelRxBytes) return false;
        if (tunnelTxPackets != value.tunnelTxPackets) return false;
        return tunnelTxBytes == value.tunnelTxBytes;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together with XOR, so 1L << 32 and 1L both
        // hash to 1.
        int result = Long.hashCode(transportRxBytes);
        result = 31 * result + Long.hashCode(transportTxBytes);
        result = 31 * result + Long.hashCode(tunnelRxPackets);
        result = 31 * result + Long.hashCode(tunnelRxBytes);
        result = 31 * result + Long.hashCode(tunnelTxPackets);
        result = 31 * result + Long.hashCode(tunnelTxBytes);
        return result;
    }

    @Override
    public String toString() {
        return "HaloSdpnCounters(transportRxBytes=" + transportRxBytes + ", transportTxBytes=" + transportTxBytes
            + ", tunnelRxPackets=" + tunnelRxPackets + ", tunnelRxBytes=" + tunnelRxBytes
            + ", tunnelTxPackets=" + tunnelTxPackets + ", tunnelTxBytes=" + tunnelTxBytes + ")";
    }
}
