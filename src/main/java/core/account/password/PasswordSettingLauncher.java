/*
 * Packs a camera's details into the intent of PasswordSettingActivity and starts it for a result
 * with request code 7. The result handler identifies the camera by the returned list position.
 */
package core.account.password;

import android.app.Activity;
import android.content.Intent;

import core.device.CameraDevice;
import core.device.DeviceManager;

/**
 * Opens the password screen for a camera. Its result comes back to the activity as request 7
 * with the extras deviceId (the camera's list position), passwordType, oldPwd and newPwd.
 */
public class PasswordSettingLauncher {

    public static final int REQUEST_CODE = 7;

    public static void launch(Activity activity, CameraDevice device, int pwdType, boolean enhanceRule) {
        // indexOf gives -1 when the device is not in the manager's list, and that -1 comes back as
        // the result's deviceId. The current password goes along so the screen compares the typed
        // old password with it.
        Intent intent = new Intent(activity, PasswordSettingActivity.class)
                .putExtra(PasswordSettingActivity.EXTRA_DEVICE_ID,
                        DeviceManager.getInstance(activity).getDevices().indexOf(device))
                .putExtra(PasswordSettingActivity.EXTRA_PASSWORD_TYPE, pwdType)
                .putExtra(PasswordSettingActivity.EXTRA_ENHANCE_RULE, enhanceRule)
                .putExtra(PasswordSettingActivity.EXTRA_NAME, device.getName())
                .putExtra(PasswordSettingActivity.EXTRA_CURRENT_PASSWORD, device.getPassword());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
