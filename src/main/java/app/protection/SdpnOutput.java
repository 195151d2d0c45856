/*
 * Holds the transport writes and tunnel packets that SdpnSession.receiveTransport and beginClose
 * parse from one native call.
 */
package app.protection;

import java.util.ArrayList;

public final class SdpnOutput {
    public final ArrayList transportWrites;
    public final ArrayList tunnelPackets;

    public SdpnOutput(ArrayList transportWrites, ArrayList tunnelPackets) {
        this.transportWrites = transportWrites;
        this.tunnelPackets = tunnelPackets;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SdpnOutput value)) return false;
        // Both lists are dereferenced, so neither may be null. ArrayList.equals compares elements
        // in order with their own equals, which compares arrays by reference.
        return transportWrites.equals(value.transportWrites) && tunnelPackets.equals(value.tunnelPackets);
    }

    @Override
    public int hashCode() {
        int result = transportWrites.hashCode();
        result = 31 * result + tunnelPackets.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "HaloSdpnOutput(transportWrites=" + transportWrites + ", tunnelPackets=" + tunnelPackets + ")";
    }
}
