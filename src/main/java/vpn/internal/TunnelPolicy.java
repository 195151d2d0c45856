/*
 * Value holding the client's IPv4 and IPv6 addresses, a DNS server list and a local-network flag,
 * with equality, hashing and printing over all four fields.
 */
package vpn.internal;

import java.util.ArrayList;

public final class TunnelPolicy {
    public final String clientIpv4;
    public final String clientIpv6;
    /**
     * Compared with ArrayList.equals, so order and duplicates matter, and changing the list after
     * the policy is hashed changes its hash.
     */
    public final ArrayList dnsServers;
    public final boolean allowsLocalNetwork;

    public TunnelPolicy(String clientIpv4, String clientIpv6, ArrayList dnsServers, boolean allowsLocalNetwork) {
        this.clientIpv4 = clientIpv4;
        this.clientIpv6 = clientIpv6;
        this.dnsServers = dnsServers;
        this.allowsLocalNetwork = allowsLocalNetwork;
    }

    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof TunnelPolicy) {
                TunnelPolicy other = (TunnelPolicy) o;
                // Each comparison calls equals on this object's fields, so both address strings
                // and the list must be non-null.
                if (clientIpv4.equals(other.clientIpv4) && clientIpv6.equals(other.clientIpv6)
                        && dnsServers.equals(other.dnsServers) && allowsLocalNetwork == other.allowsLocalNetwork) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = androidx.activity.f_2.f(clientIpv4.hashCode() * 31, 31, clientIpv6);
        result = (dnsServers.hashCode() + result) * 31;
        return Boolean.hashCode(allowsLocalNetwork) + result;
    }

    @Override
    public final String toString() {
        return androidx.activity.f_2.m("TunnelPolicy(clientIpv4=", clientIpv4, ", clientIpv6=", clientIpv6,
                ", dnsServers=").append(dnsServers).append(", allowsLocalNetwork=").append(allowsLocalNetwork)
                .append(")").toString();
    }
}
