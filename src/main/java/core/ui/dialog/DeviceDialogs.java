package core.ui.dialog;

import android.app.Activity;

import core.device.CameraDevice;

/** The dialogs and screens one camera opens from the settings and live view screens. */
public class DeviceDialogs {
    private final Activity activity;
    private final CameraDevice camera;

    private DeviceDialogs(Activity activity, CameraDevice camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public static DeviceDialogs create(Activity activity, CameraDevice camera) {
        return new DeviceDialogs(activity, camera);
    }

    // --- settings ---

    // --- live view ---
}
