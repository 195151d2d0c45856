/*
 * A deferred factory bound to the VPN service: invoke uses kind either to read the kill switch
 * flag or to build one of the preference stores over that service.
 */
package vpn.internal;

import runtime.Checks;

import com.lightningflow.halo.vpn.HaloVpnService;

import functions.Action;

public final class ComponentFactory implements Action {
    public final int kind;
    public final HaloVpnService service;

    public ComponentFactory(HaloVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // functions.Action
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Checks.checkNotNullParameter(service, "context");
                // Reads the same key and default as KillSwitchStore, so an unset value counts as
                // true.
                return Boolean.valueOf(service.getSharedPreferences("halo_connection_preferences", 0).getBoolean("kill_switch_enabled", true));
            case 1:
                return new ConnectIntentStore(service);
            case 2:
                return new DisclosureStore(service);
            case 3:
                return new LockdownPreferences(service);
            // Any kind other than 0 to 3 falls through to this store.
            default:
                return new ConnectionPreferencesStore(service);
        }
    }
}
