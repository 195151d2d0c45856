/*
 * Value object pairing an InetAddress with an optional android.net.Network; equality and hashing
 * use both fields, so one address on two networks gives two distinct values.
 */
package app.protection;

import android.net.Network;

import runtime.Checks;

import java.net.InetAddress;

public final class UnderlyingAddress {
    public final Network network;
    public final InetAddress address;

    public UnderlyingAddress(Network network, InetAddress inetAddress) {
        // address must be non-null, while network may be null.
        Checks.requireParameter(inetAddress, "address");
        this.network = network;
        this.address = inetAddress;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof UnderlyingAddress)) {
            return false;
        }
        UnderlyingAddress that = (UnderlyingAddress) other;
        if (!Checks.areEqual(this.network, that.network)) {
            return false;
        }
        if (Checks.areEqual(this.address, that.address)) {
            return true;
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computed as 31 * network hash (0 for a null network) + address hash, using the same two
        // fields that equals compares.
        return this.address.hashCode() + ((this.network == null ? 0 : this.network.hashCode()) * 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        // The label in the text differs from the class name, so logs show
        // UnderlyingResolvedAddress.
        return "UnderlyingResolvedAddress(network=" + this.network + ", address=" + this.address + ')';
    }
}
