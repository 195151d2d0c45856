/*
 * Calls clearRuntimeProof(false) on the service whenever a network becomes available, changes its
 * link properties or is lost; the Network and LinkProperties arguments are not read.
 */
package vpn.internal;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import com.lightningflow.halo.vpn.HaloVpnService;

public final class UnderlyingNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final HaloVpnService service;

    public UnderlyingNetworkCallback(HaloVpnService service) {
        super();
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        service.clearRuntimeProof(false);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        service.clearRuntimeProof(false);
    }

    @Override
    public final void onLost(Network network) {
        service.clearRuntimeProof(false);
    }
}
