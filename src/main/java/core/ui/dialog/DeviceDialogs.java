/*
 * Supplies one camera's screens with their dialogs. create binds an activity and a camera.
 * showAdvanced opens the advanced settings page with the camera's position in the device list.
 * showArmDialog sends arm or disarm and passes the reply to the listener set by
 * setOnArmResultListener. showDoorLock sends an unlock command after the user confirms. The
 * dialogs only start the camera calls, and replies arrive later through MessageSink listeners on
 * the camera.
 */
package core.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.atomslabs.sighthd.R;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.MessageSink;

/** The dialogs and screens one camera opens from the settings and live view screens. */
public class DeviceDialogs {
    /** Receives the outcome of the arm dialog: done = the camera took the change, armed = its state now. */
    public interface OnArmResultListener {
        void onArmResult(byte[] alarmList, boolean done, boolean armed);
    }

    private final Activity activity;
    private final CameraDevice camera;
    private OnArmResultListener armResultListener;

    private DeviceDialogs(Activity activity, CameraDevice camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public static DeviceDialogs create(Activity activity, CameraDevice camera) {
        return new DeviceDialogs(activity, camera);
    }

    /** Opens the advanced settings of the camera (request 9; results 1002, 10, 1404). */
    public void showAdvanced() {
        Intent intent = new Intent().setClassName(activity, "com.velvalia.app02hd.ActivityAdvancedSetting");
        // The settings page locates the camera by its index in DeviceManager's list. A camera that
        // is not in the list gives -1.
        intent.putExtra("P2PDev_index", DeviceManager.getInstance(activity).getDevices().indexOf(camera));
        activity.startActivityForResult(intent, 9);
    }

    /** Asks whether to arm or disarm the camera and sends the choice; the listener gets the reply. */
    public void showArmDialog() {
        CharSequence[] items = {activity.getText(R.string.btn_arm), activity.getText(R.string.btn_disarm)};
        new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.title_arm_dialog)
                .setItems(items, (dialog, which) -> {
                    // The sink is registered before arm() or disarm() is sent, so a reply that
                    // comes back quickly is still caught.
                    camera.registerListener(new MessageSink() {
                        @Override
                        public void postMessage(int what, Object sender, byte[] data) {
                            // Other camera messages are ignored, and the sink stays registered
                            // until the arm reply arrives.
                            if (what != CameraDevice.IOCTRL_ARM_SET_RESP) {
                                return;
                            }
                            // Unregistering on the reply makes the sink one-shot. Each pick in the
                            // dialog registers its own sink, and each sink removes itself at its
                            // reply.
                            camera.unregisterListener(this);
                            if (armResultListener != null) {
                                // done is true only when the reply has at least one byte and its
                                // first byte is 0, so an empty reply counts as not done. armed is
                                // read from the camera's own state after the reply, not from the
                                // reply bytes.
                                armResultListener.onArmResult(data, data.length > 0 && data[0] == 0, camera.isArmed());
                            }
                        }
                    });
                    if (which == 0) {
                        camera.arm();
                    } else {
                        camera.disarm();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Read when the reply arrives, so it can be set or replaced after the dialog is shown. While
     * it is null, the reply is dropped once the sink has unregistered.
     */
    public void setOnArmResultListener(OnArmResultListener listener) {
        armResultListener = listener;
    }

    /**
     * Asks to confirm opening door lock 1 or 2, then sends the command; the camera's answer (143)
     * reaches the live view.
     */
    public void showDoorLock(int lock) {
        // The lock number is appended to the unlock title, filled into the confirmation message
        // and passed unchanged to openDoorLock. For example, 2 gives the unlock label followed by
        // 2.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.unlock) + lock)
                .setMessage(activity.getString(R.string.door_lock_confirm, lock))
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> camera.openDoorLock(lock))
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
