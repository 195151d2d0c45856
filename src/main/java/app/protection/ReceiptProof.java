/*
 * Lists the six proof keys a receipt must carry and defines a field-less receipt type whose
 * instances are all equal and share one constant hash.
 */
package app.protection;

import java.util.Set;

import androidx.activity.f_2;
import r3.u_2;

public final class ReceiptProof {
    public static final Set<String> requiredProofKeys = u_2.e0(new String[]{"route_ipv4_verified", "route_ipv6_verified", "dns_path_verified", "dns_leak_absence_verified", "kill_switch_verified", "reconnect_verified"});

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Any other ReceiptProof counts as equal, since there is no state to compare; this matches
        // the constant hashCode.
        return other instanceof ReceiptProof;
    }

    // All verification flags are fixed to false.
    public int hashCode() {
        return Boolean.hashCode(false) + f_2.g(f_2.g(f_2.g(f_2.g(Boolean.hashCode(false) * 31, 31, false), 31, false), 31, false), 31, false);
    }

    public String toString() {
        return "HaloReceiptProof(routeIpv4Verified=false, routeIpv6Verified=false, dnsPathVerified=false, dnsLeakAbsenceVerified=false, killSwitchVerified=false, reconnectVerified=false)";
    }
}
