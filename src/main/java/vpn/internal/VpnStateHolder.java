/*
 * A mutable active flag and packet session, which VpnTask hands to VpnConnectWork.onResult.
 */
package vpn.internal;

import app.protection.PacketSession;

public final class VpnStateHolder {
    public boolean active;
    public PacketSession state;
}
