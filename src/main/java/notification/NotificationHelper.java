/*
 * Clears the app's notifications through the system NotificationManager, and does nothing when
 * that service is unavailable.
 */
package notification;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationHelper {

    private NotificationHelper() {
    }

    // Removes every notification the app has posted.
    public static void clear(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Cancels only notifications this app posted; other apps' notifications stay.
            manager.cancelAll();
        }
    }
}
