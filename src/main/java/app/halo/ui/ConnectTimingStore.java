package app.halo.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectTimingStore {

    public final SharedPreferences timingPrefs;

    public ConnectTimingStore(Context context) {
        // Mode 0 is MODE_PRIVATE. Changing the file name abandons previously stored timings.
        this.timingPrefs = context.getApplicationContext().getSharedPreferences("halo_connect_timing_v1", 0);
    }
}
