/*
 * Builds display names for a camera's channels from a string resource, through one shared instance
 * that holds a context.
 */
package com.velvalia.app02hd;

import android.content.Context;

import com.atomslabs.sighthd.R;

/** Names for a camera's channels, as the event filter's camera list shows them. */
public class DeviceConfigHelper {
    private static DeviceConfigHelper instance;
    private final Context context;

    private DeviceConfigHelper(Context context) {
        // Keeps the application context when there is one, so the shared instance does not hold on
        // to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DeviceConfigHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConfigHelper(context);
        }
        return instance;
    }

    /** "Camera 1", "Camera 2", ... one per channel id (channel id + 1). */
    public String[] getCameraNames(byte[] channels) {
        String[] names = new String[channels.length];
        for (int i = 0; i < channels.length; i++) {
            // The mask keeps byte ids above 127 positive: byte -1 (0xFF) gives 255, so that name
            // uses 256.
            names[i] = context.getString(R.string.event_camera_name, (channels[i] & 0xFF) + 1);
        }
        return names;
    }
}
