package app.halo.ui;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectTimingStore {

    public final SharedPreferences timingPrefs;

    public ConnectTimingStore(Context context) {
        // Changing the file name abandons previously stored timings.
        this.timingPrefs = context.getApplicationContext().getSharedPreferences("halo_connect_timing_v1", Context.MODE_PRIVATE);
    }
}
