/*
 * Holds the settings of one control registration: server host and certificate data, client and
 * gateway addresses for IPv4 and IPv6, DNS servers, engine parameter bytes, the protected control
 * socket address, dial addresses and a relay flag. The object is a plain value. equals and
 * hashCode combine every field, comparing engineParameters by byte content and the lists by their
 * elements in order.
 */
package app.protection;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class HaloSdpnControlRegistration {
    public final String serverHost;
    public final String certificateSha256;
    public final String certificateDerBase64;
    public final String clientIpv4;
    public final String gatewayIpv4;
    public final String clientIpv6;
    public final String gatewayIpv6;
    /**
     * Raw ArrayList with no declared element type, so its equality and hash depend on the
     * elements' own equals and hashCode.
     */
    public final ArrayList dnsServers;
    /**
     * Compared and hashed by content through Arrays. Arrays also treats two null arrays as equal
     * and hashes a null array to 0.
     */
    public final byte[] engineParameters;
    public final InetSocketAddress protectedControlAddress;
    public final List dialAddresses;
    public final boolean usesRelay;

    /**
     * The lists and the byte array are stored as passed, not copied, so changes made through the
     * caller's references alter this object's equality and hash.
     */
    public HaloSdpnControlRegistration(String serverHost, String certificateSha256, String certificateDerBase64, String clientIpv4,
                                 String gatewayIpv4, String clientIpv6, String gatewayIpv6, ArrayList dnsServers,
                                 byte[] engineParameters, InetSocketAddress protectedControlAddress,
                                 List dialAddresses, boolean usesRelay) {
        this.serverHost = serverHost;
        this.certificateSha256 = certificateSha256;
        this.certificateDerBase64 = certificateDerBase64;
        this.clientIpv4 = clientIpv4;
        this.gatewayIpv4 = gatewayIpv4;
        this.clientIpv6 = clientIpv6;
        this.gatewayIpv6 = gatewayIpv6;
        this.dnsServers = dnsServers;
        this.engineParameters = engineParameters;
        this.protectedControlAddress = protectedControlAddress;
        this.dialAddresses = dialAddresses;
        this.usesRelay = usesRelay;
    }

    public InetSocketAddress getProtectedControlAddress() {
        return protectedControlAddress;
    }

    public boolean isUsesRelay() {
        return usesRelay;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof HaloSdpnControlRegistration value)) return false;
        // Every field except dialAddresses and engineParameters (compared by content) is
        // dereferenced here, so those fields must be non-null.
        // A null one throws NullPointerException instead of returning false.
        return serverHost.equals(value.serverHost)
            && certificateSha256.equals(value.certificateSha256)
            && certificateDerBase64.equals(value.certificateDerBase64)
            && clientIpv4.equals(value.clientIpv4)
            && gatewayIpv4.equals(value.gatewayIpv4)
            && clientIpv6.equals(value.clientIpv6)
            && gatewayIpv6.equals(value.gatewayIpv6)
            && dnsServers.equals(value.dnsServers)
            && Arrays.equals(this.engineParameters, value.engineParameters)
            && protectedControlAddress.equals(value.protectedControlAddress)
            && c4.i_2.a(this.dialAddresses, value.dialAddresses)
            && usesRelay == value.usesRelay;
    }

    @Override
    public int hashCode() {
        // Unlike equals, hashCode also dereferences dialAddresses, so every reference field except
        // engineParameters must be non-null for hashing to succeed.
        int result = serverHost.hashCode();
        result = 31 * result + certificateSha256.hashCode();
        result = 31 * result + certificateDerBase64.hashCode();
        result = 31 * result + clientIpv4.hashCode();
        result = 31 * result + gatewayIpv4.hashCode();
        result = 31 * result + clientIpv6.hashCode();
        result = 31 * result + gatewayIpv6.hashCode();
        result = 31 * result + dnsServers.hashCode();
        result = 31 * result + Arrays.hashCode(engineParameters);
        result = 31 * result + protectedControlAddress.hashCode();
        result = 31 * result + dialAddresses.hashCode();
        result = 31 * result + Boolean.hashCode(usesRelay);
        return result;
    }

    @Override
    public String toString() {
        // The engineParameters bytes print under the label engineParametersJson as a decimal list,
        // such as [1, 2] for two bytes.
        return "HaloSdpnControlRegistration(serverHost=" + serverHost + ", certificateSha256=" + certificateSha256 + ", certificateDerBase64=" + certificateDerBase64
            + ", clientIpv4=" + clientIpv4 + ", gatewayIpv4=" + gatewayIpv4 + ", clientIpv6=" + clientIpv6
            + ", gatewayIpv6=" + gatewayIpv6 + ", dnsServers=" + dnsServers + ", engineParametersJson=" + Arrays.toString(engineParameters)
            + ", protectedControlAddress=" + protectedControlAddress + ", dialAddresses=" + dialAddresses + ", usesRelay=" + usesRelay + ")";
    }
}
