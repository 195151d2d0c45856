/*
 * Immutable pairing of an Android Network with its validation state, compared and hashed on both
 * fields, so the same network with a different validated flag is a different handle.
 */
package app.protection;

import android.net.Network;

import runtime.Checks;

/**
 * An underlying (non-VPN) network and whether Android has validated it. Ordering by the validated
 * flag descending puts validated networks first (OrderComparator mode 0).
 */
public final class NetworkHandle {
    public final Network network;
    /**
     * Boxed from the primitive constructor argument, so it is never null and hashCode can call it
     * directly.
     */
    public final Boolean validated;

    public NetworkHandle(Network network, boolean validated) {
        Checks.requireParameter(network, "network");
        this.network = network;
        this.validated = validated;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkHandle)) {
            return false;
        }
        NetworkHandle that = (NetworkHandle) other;
        return Checks.areEqual(this.network, that.network) && Checks.areEqual(this.validated, that.validated);
    }

    @Override
    public int hashCode() {
        return this.validated.hashCode() + (this.network.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "UnderlyingNetwork(network=" + this.network + ", validated=" + this.validated + ')';
    }
}
