/*
 * Value of three flags, for IPv4 and IPv6 defaults and DNS signing, compared, hashed and printed
 * field by field.
 */
package vpn.internal;

public final class RuntimeReadback {
    public final boolean ipv4Default;
    public final boolean ipv6Default;
    public final boolean dnsSigned;

    public RuntimeReadback(boolean ipv4Default, boolean ipv6Default, boolean dnsSigned) {
        this.ipv4Default = ipv4Default;
        this.ipv6Default = ipv6Default;
        this.dnsSigned = dnsSigned;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RuntimeReadback)) {
            return false;
        }
        RuntimeReadback other = (RuntimeReadback) o;
        if (ipv4Default != other.ipv4Default) {
            return false;
        }
        if (ipv6Default != other.ipv6Default) {
            return false;
        }
        return dnsSigned == other.dnsSigned;
    }

    @Override
    public final int hashCode() {
        // Folds the flags in declaration order with factor 31, using only the three fields equals
        // compares, so equal readbacks always hash alike.
        int result = androidx.activity.f_2.g(Boolean.hashCode(ipv4Default) * 31, 31, ipv6Default);
        return Boolean.hashCode(dnsSigned) + result;
    }

    @Override
    public final String toString() {
        return "RuntimeReadback(ipv4Default=" + ipv4Default + ", ipv6Default=" + ipv6Default + ", dnsSigned="
                + dnsSigned + ")";
    }
}
