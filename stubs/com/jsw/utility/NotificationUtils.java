// Stand-in for the com.jsw.utility helper library, which no registry serves: only the call the app makes.
package com.jsw.utility;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Notification helpers.
 */
public class NotificationUtils {
    /**
     * Whether the system lets this app post notifications.
     */
    public static boolean getNotificationStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
