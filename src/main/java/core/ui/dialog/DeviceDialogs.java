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

    /**
     * Asks to confirm opening door lock 1 or 2, then sends the command; the camera's answer (143)
     * reaches the live view.
     */
    public void showDoorLock(int lock) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(com.atomslabs.sighthd.R.string.unlock) + lock)
                .setMessage(activity.getString(com.atomslabs.sighthd.R.string.door_lock_confirm, lock))
                .setPositiveButton(com.atomslabs.sighthd.R.string.btn_ok, (dialog, which) -> camera.openDoorLock(lock))
                .setNegativeButton(com.atomslabs.sighthd.R.string.btn_cancel, null)
                .show();
    }
}
