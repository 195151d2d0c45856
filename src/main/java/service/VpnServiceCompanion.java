/*
 * Builds explicit intents aimed at HaloVpnService. Connect and restart carry the caller's
 * generation under EXTRA_CONNECT_GENERATION, and disconnect carries none. Each call returns a new
 * Intent, and the companion holds no state of its own.
 */
package service;

import android.content.Context;
import android.content.Intent;

import com.lightningflow.halo.vpn.HaloVpnService;

/**
 * HaloVpnService's companion: the intents that start and stop the service. The activity starts a
 * connect with the connect generation it recorded, so a service already running that generation
 * ignores the repeat and a newer generation restarts the connect loop.
 */
public final class VpnServiceCompanion {
    public static final String ACTION_CONNECT = "com.lightningflow.halo.vpn.CONNECT";
    public static final String ACTION_DISCONNECT = "com.lightningflow.halo.vpn.DISCONNECT";
    /** Reconnect now with the current settings (region, local network access), same generation. */
    public static final String ACTION_RESTART = "com.lightningflow.halo.vpn.RESTART";
    public static final String EXTRA_CONNECT_GENERATION = "connect_generation";

    public final Intent connectIntent(Context context, long generation) {
        return new Intent(context, HaloVpnService.class).setAction(ACTION_CONNECT)
                .putExtra(EXTRA_CONNECT_GENERATION, generation);
    }

    public final Intent restartIntent(Context context, long generation) {
        // Built from connectIntent so it keeps the component and the generation extra; setAction
        // then replaces CONNECT with RESTART, leaving one action.
        return connectIntent(context, generation).setAction(ACTION_RESTART);
    }

    public final Intent disconnectIntent(Context context) {
        // Carries no generation extra, unlike the connect and restart intents.
        return new Intent(context, HaloVpnService.class).setAction(ACTION_DISCONNECT);
    }
}
