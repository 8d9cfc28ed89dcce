/*
 * Extends CameraDevice with a clock sync that passes the phone's time in whole seconds to the
 * inherited syncTime, and with a bound flag set from outside.
 */
package core.device;

import android.content.Context;

/**
 * A camera of the Ov series: it sets its own clock from the phone's and can be bound to the
 * user's cloud account.
 */
public class OvCameraDevice extends CameraDevice {
    /** Bound to the signed-in cloud account (ActivityMain's binding check sets it). */
    private volatile boolean bound;

    public OvCameraDevice(Context context) {
        super(context);
    }

    /** Sets the camera clock to the phone's current time. */
    public void syncDeviceTime() {
        // Dividing by 1000 drops the milliseconds: 1700000000999 ms gives 1700000000 s.
        syncTime(System.currentTimeMillis() / 1000L);
    }

    public void setBound(boolean bound) {
        this.bound = bound;
    }
}
