package vpn.internal;

import runtime.Checks;

import com.lightningflow.halo.vpn.HaloVpnService;

import functions.Action;

public final class ComponentFactory implements Action {
    public final int kind;
    public final HaloVpnService service;

    public ComponentFactory(HaloVpnService haloVpnService, int i) {
        this.kind = i;
        this.service = haloVpnService;
    }

    @Override // functions.Action
    public final Object invoke() {
        int i = this.kind;
        HaloVpnService haloVpnService = this.service;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter(haloVpnService, "context");
                // Reads the same key and default (true) as KillSwitchStore, without building a
                // store.
                return Boolean.valueOf(haloVpnService.getSharedPreferences("halo_connection_preferences", 0).getBoolean("kill_switch_enabled", true));
            case 1:
                return new ConnectIntentStore(haloVpnService);
            case 2:
                return new DisclosureStore(haloVpnService);
            case 3:
                return new LockdownPreferences(haloVpnService);
            // Any kind other than 0 to 3, including negatives, builds a
            // ConnectionPreferencesStore.
            default:
                return new ConnectionPreferencesStore(haloVpnService);
        }
    }
}
