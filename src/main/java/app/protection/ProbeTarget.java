/*
 * Value object pairing a probe URI with one InetAddress; equality and hashing use both fields, so
 * the same URI at two addresses gives two distinct targets.
 */
package app.protection;

import runtime.Checks;

import java.net.InetAddress;
import java.net.URI;

public final class ProbeTarget {
    public final InetAddress address;
    public final URI uri;

    public ProbeTarget(URI uri, InetAddress inetAddress) {
        this.uri = uri;
        this.address = inetAddress;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProbeTarget)) {
            return false;
        }
        ProbeTarget that = (ProbeTarget) other;
        if (!Checks.areEqual(this.uri, that.uri)) {
            return false;
        }
        if (Checks.areEqual(this.address, that.address)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // 31 * uri hash + address hash, over the same fields equals compares.
        return this.address.hashCode() + (this.uri.hashCode() * 31);
    }

    @Override
    public final String toString() {
        // The text uses its own label rather than the class name.
        return "HaloCloudflareProbeTarget(uri=" + this.uri + ", address=" + this.address + ')';
    }
}
