// Stand-in: androidx.core's NotificationManagerCompat (from(context); manager = the platform NotificationManager).
package app.notify;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {
    public final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
