/*
 * Immutable pair of public IPv4 and IPv6 address strings compared by value, with a 31-based hash.
 */
package app.protection;

import c4.i_2;

public final class PublicEgress {
    public final String ipv4;
    public final String ipv6;

    public PublicEgress(String ipv4, String ipv6) {
        i_2.e(ipv4, "ipv4");
        i_2.e(ipv6, "ipv6");
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PublicEgress)) {
            return false;
        }
        PublicEgress publicEgress = (PublicEgress) o;
        return i_2.a(this.ipv4, publicEgress.ipv4) && i_2.a(this.ipv6, publicEgress.ipv6);
    }

    public int hashCode() {
        // Equals 31 times the IPv4 hash plus the IPv6 hash, so swapping the two strings normally
        // changes the result.
        return this.ipv6.hashCode() + (this.ipv4.hashCode() * 31);
    }

    public String toString() {
        return "HaloPublicEgress(ipv4=" + this.ipv4 + ", ipv6=" + this.ipv6 + ')';
    }
}
