/*
 * Describes one android.net.Network together with three flags: whether it is a VPN, whether it has
 * internet, and whether it is validated. It works as a value type whose equals, hashCode and
 * toString cover all four fields, which lets candidates be compared or kept in hashed collections.
 */
package app.halo;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class ManagementNetworkCandidate {
    public final Network network;
    public final boolean isVpn;
    public final boolean hasInternet;
    public final boolean isValidated;

    public ManagementNetworkCandidate(Network network, boolean isVpn, boolean hasInternet, boolean isValidated) {
        this.network = network;
        this.isVpn = isVpn;
        this.hasInternet = hasInternet;
        this.isValidated = isValidated;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof ManagementNetworkCandidate)) {
                return false;
            }
            ManagementNetworkCandidate managementNetworkCandidate = (ManagementNetworkCandidate)other;
            // Intrinsics.areEqual tolerates a null network on either side. The flags are compared
            // directly.
            if (!Intrinsics.areEqual(this.network, managementNetworkCandidate.network)
                    || this.isVpn != managementNetworkCandidate.isVpn
                    || this.hasInternet != managementNetworkCandidate.hasInternet
                    || this.isValidated != managementNetworkCandidate.isValidated) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // network.hashCode() is called directly, so hashCode needs a non-null network even though
        // equals accepts null. The running total is passed through androidx.activity.f_2.g with 31
        // and each flag in turn, and the hash of isValidated is added last.
        return Boolean.hashCode(this.isValidated)
                + androidx.activity.f_2.g(androidx.activity.f_2.g(this.network.hashCode() * 31, 31, this.isVpn), 31,
                this.hasInternet
                );
    }

    @Override
    public final String toString() {
        return "ManagementNetworkCandidate(network="
                + this.network
                + ", isVpn="
                + this.isVpn
                + ", hasInternet="
                + this.hasInternet
                + ", isValidated="
                + this.isValidated
                + ")";
    }
}
