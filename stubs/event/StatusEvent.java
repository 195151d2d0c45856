// Stand-in: com.google.android.gms.common.ConnectionResult under an invented name.
package event;

import android.app.PendingIntent;

public final class StatusEvent {
    public final int statusCode;
    public final PendingIntent resolution;
    public final String message;

    public StatusEvent(int statusCode, PendingIntent resolution, String message) {
        this.statusCode = statusCode;
        this.resolution = resolution;
        this.message = message;
    }
}
