// Stand-in: datatransport's cct.CctTransportBackend (its state) under the name the callers use.
package transport;

import android.content.Context;

import json.JsonEncoderConfig;

import vpn.internal.p;

public final class CctUploader implements k1.e {
    private static final int READ_TIME_OUT = 40000;

    public final Context applicationContext;
    public final p wallTimeClock;
    public final p uptimeClock;
    public final int readTimeout;
    /** The batched-request JSON encoder: null values are left out. */
    public final JsonEncoderConfig.Encoder encoder;

    /**
     * Unlike CctTransportBackend's constructor, this one reads no ConnectivityManager and sets no
     * endpoint URL.
     */
    public CctUploader(Context applicationContext, p wallTimeClock, p uptimeClock) {
        this.applicationContext = applicationContext;
        this.wallTimeClock = wallTimeClock;
        this.uptimeClock = uptimeClock;
        this.readTimeout = READ_TIME_OUT;
        this.encoder = new JsonEncoderConfig(true).build();
    }
}
