/*
 * Shows one camera's advanced settings as three summary lines and opens an editor screen or dialog
 * for each group of settings. Current values come from the camera's stored settings through
 * getSetting. Each editor's result is written back with setSettings at the group's base index, and
 * then the summaries are redrawn. onCreate registers this activity as the camera's message sink
 * and asks for fresh settings; the reply 18 and every saved edit redraw through showValues. Remote
 * mode, a password change and a lost session each end the activity with their own result code for
 * the caller.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.view.LightSettingDialog;
import com.atomslabs.sighthd.R;
import com.velvalia.sensor.FragmentActivitySensorSetup;

import java.util.Locale;

import core.account.password.PasswordSettingActivity;
import core.account.password.PasswordSettingLauncher;
import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.MessageSink;
import core.model.light.LightSettings;

/**
 * The advanced settings of one connected camera ("P2PDev_index"): opens the detection mode,
 * remote mode, lighting schedule, light settings, password and sensor screens with the camera's
 * values and sends what they return to the camera. Results for the settings screen: 1002 with
 * "newPassword" after a password change, 10 with "countdown" (seconds) for the remote mode, 1404
 * when the camera's session is lost.
 */
public class ActivityAdvancedSetting extends Activity implements MessageSink {
    /**
     * Request codes for the screens started here; the switch in onActivityResult tells the results
     * apart by these and by PasswordSettingLauncher.REQUEST_CODE.
     */
    private static final int REQUEST_DETECT_MODE = 1;
    private static final int REQUEST_REMOTE_MODE = 2;
    private static final int REQUEST_LIGHTING_SCHEDULE = 3;
    /**
     * RESULT_PASSWORD_CHANGED and PASSWORD_TYPE_DEVICE are both 1002 but are used apart: one is
     * the result code returned to the caller, the other the password type handed to the launcher
     * and checked again on return.
     */
    private static final int RESULT_PASSWORD_CHANGED = 1002;
    private static final int RESULT_REMOTE_MODE = 10;
    private static final int RESULT_DEVICE_LOST = 1404;
    private static final int PASSWORD_TYPE_DEVICE = 1002;

    /**
     * Set once in onCreate; it is null only when DeviceManager has no camera at the index, and
     * then the activity finishes before any listener is registered.
     */
    private CameraDevice device;
    /**
     * Kept so the sensor screen can be started for the same camera.
     */
    private int deviceIndex;
    private TextView detectModeValue;
    private TextView scheduleValue;
    private TextView lightValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_setting);
        // -1 when the extra is missing; the lookup below then decides whether the screen can stay
        // open.
        deviceIndex = getIntent().getIntExtra("P2PDev_index", -1);
        device = DeviceManager.getDevice(deviceIndex);
        // Finishing here skips all view and listener setup, which is why onDestroy checks device
        // for null.
        if (device == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.actionBarTitle)).setText(R.string.advanced_setting_title);
        findViewById(R.id.actionBarBtnBack).setOnClickListener(v -> finish());
        detectModeValue = findViewById(R.id.advDetectModeValue);
        scheduleValue = findViewById(R.id.advLightingScheduleValue);
        lightValue = findViewById(R.id.advLightSettingValue);
        findViewById(R.id.advDetectMode).setOnClickListener(v -> openDetectMode());
        findViewById(R.id.advRemoteMode).setOnClickListener(v -> openRemoteMode());
        findViewById(R.id.advLightingSchedule).setOnClickListener(v -> openLightingSchedule());
        findViewById(R.id.advLightSetting).setOnClickListener(v -> openLightSetting());
        // The password screen's answer returns to onActivityResult under
        // PasswordSettingLauncher.REQUEST_CODE; the last argument is a resource flag for the
        // stricter password rule.
        findViewById(R.id.advPassword).setOnClickListener(v -> PasswordSettingLauncher.launch(this, device,
                PASSWORD_TYPE_DEVICE, getResources().getBoolean(R.bool.enhance_password_rule)));
        View sensors = findViewById(R.id.advSensors);
        // The sensor row is shown only when the camera reports at least one sensor type.
        sensors.setVisibility(device.getInfo().getSensorTypes().length > 0 ? View.VISIBLE : View.GONE);
        sensors.setOnClickListener(v -> startActivity(new Intent(this, FragmentActivitySensorSetup.class)
                .putExtra("P2PDev_index", deviceIndex)));
        // The listener is registered before the request, so the reply 18 cannot arrive unheard;
        // showValues meanwhile draws whatever is stored now.
        device.registerListener(this);
        device.requestDeviceSettings();
        showValues();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // device is null when onCreate finished early, and then nothing was registered.
        if (device != null) {
            device.unregisterListener(this);
        }
    }

    /** Session lost: the settings screen closes too. */
    @Override
    public void postMessage(int what, Object camera, int arg1, int arg2) {
        // Any of these four connection states means the session is gone. The callback is not
        // assumed to be on the UI thread, so the result and finish run through runOnUiThread.
        if (what == CameraDevice.CONN_WRONG_DID || what == CameraDevice.CONN_WRONG_PASSWORD
                || what == CameraDevice.CONN_FAILED || what == CameraDevice.CONN_CLOSED) {
            runOnUiThread(() -> {
                setResult(RESULT_DEVICE_LOST);
                finish();
            });
        }
    }

    /** Reply 18: the camera's settings are stored in the device. */
    @Override
    public void postMessage(int what, Object camera, byte[] data) {
        // Only the settings reply triggers a redraw, on the UI thread; every other data message is
        // ignored.
        if (what == 18) {
            runOnUiThread(this::showValues);
        }
    }

    /**
     * Builds the three summaries from stored settings. Mode and light function are indexes into
     * string arrays, and an index at or past the array's end shows an empty name instead of
     * throwing. The schedule summary uses the on hour and minute (s+1, s+2) and the off hour and
     * minute (s+5, s+6) of the eight-value block laid out in openLightingSchedule. The light line
     * prints the function name and the intensity at SETTING_LIGHT+4 as a percentage, for example
     * "name 80%".
     */
    private void showValues() {
        String[] modes = getResources().getStringArray(R.array.detect_mode_items);
        int mode = device.getSetting(CameraDevice.SETTING_DETECT_MODE);
        detectModeValue.setText(getString(R.string.adv_detect_mode_value, mode < modes.length ? modes[mode] : "",
                device.getSetting(CameraDevice.SETTING_MOTION_DAY), device.getSetting(CameraDevice.SETTING_MOTION_NIGHT)));
        int s = CameraDevice.SETTING_SCHEDULE;
        scheduleValue.setText(getString(R.string.adv_schedule_value,
                device.getSetting(s + 1), device.getSetting(s + 2), device.getSetting(s + 5), device.getSetting(s + 6)));
        String[] functions = getResources().getStringArray(R.array.light_function);
        int function = device.getSetting(CameraDevice.SETTING_LIGHT);
        lightValue.setText(String.format(Locale.getDefault(), "%s %d%%", function < functions.length ? functions[function] : "",
                device.getSetting(CameraDevice.SETTING_LIGHT + 4)));
    }

    /**
     * Passes the current mode and the three sensitivities. The fixed indexes say which position in
     * detect_mode_items is software motion (0), PIR (1) and IPD (2), so they must follow that
     * array's order.
     */
    private void openDetectMode() {
        Intent intent = new Intent(this, ActivityDetectMode.class);
        intent.putExtra("FunctionItems", getResources().getStringArray(R.array.detect_mode_items));
        intent.putExtra("title", getString(R.string.adv_detect_mode));
        intent.putExtra("devModelName", device.getInfo().getModelName());
        intent.putExtra("SelectedItem", device.getSetting(CameraDevice.SETTING_DETECT_MODE));
        intent.putExtra("SoftwareMotionIndex", 0);
        intent.putExtra("PirIndex", 1);
        intent.putExtra("IpdIndex", 2);
        intent.putExtra("para_sBarMotionDetectDay", device.getSetting(CameraDevice.SETTING_MOTION_DAY));
        intent.putExtra("para_sBarMotionDetectNight", device.getSetting(CameraDevice.SETTING_MOTION_NIGHT));
        intent.putExtra("para_ipd_sensitivity", device.getSetting(CameraDevice.SETTING_IPD_SENSITIVITY));
        intent.putExtra("ExternalChimeSetting", false);
        intent.putExtra("smart_pir", false);
        startActivityForResult(intent, REQUEST_DETECT_MODE);
    }

    /**
     * SelectedItem is -1 here rather than a stored setting; the chosen index is turned into a
     * countdown in onActivityResult.
     */
    private void openRemoteMode() {
        Intent intent = new Intent(this, ActivityFunctionItems.class);
        intent.putExtra("FunctionItems", getResources().getStringArray(R.array.remote_mode_items));
        intent.putExtra("SelectedItem", -1);
        intent.putExtra("title", getString(R.string.adv_remote_mode));
        startActivityForResult(intent, REQUEST_REMOTE_MODE);
    }

    /**
     * The schedule is eight consecutive settings from SETTING_SCHEDULE: on enabled (1 is on), on
     * hour, on minute, on week, then the same four for off. onActivityResult writes them back in
     * exactly this order.
     */
    private void openLightingSchedule() {
        int s = CameraDevice.SETTING_SCHEDULE;
        Intent intent = new Intent(this, ActivityLightingSchedule.class);
        intent.putExtra("onenabled", device.getSetting(s) == 1);
        intent.putExtra("onHour", device.getSetting(s + 1));
        intent.putExtra("onMin", device.getSetting(s + 2));
        intent.putExtra("onWeek", device.getSetting(s + 3));
        intent.putExtra("offenabled", device.getSetting(s + 4) == 1);
        intent.putExtra("offHour", device.getSetting(s + 5));
        intent.putExtra("offMin", device.getSetting(s + 6));
        intent.putExtra("offWeek", device.getSetting(s + 7));
        startActivityForResult(intent, REQUEST_LIGHTING_SCHEDULE);
    }

    /**
     * The light settings are eight consecutive settings from SETTING_LIGHT, given to LightSettings
     * in constructor order. The dialog's save callback writes the edited values back from the same
     * base and redraws.
     */
    private void openLightSetting() {
        int l = CameraDevice.SETTING_LIGHT;
        LightSettings settings = new LightSettings(device.getSetting(l), device.getSetting(l + 1), device.getSetting(l + 2),
                device.getSetting(l + 3), device.getSetting(l + 4), device.getSetting(l + 5), device.getSetting(l + 6),
                device.getSetting(l + 7));
        LightSettingDialog dialog = new LightSettingDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        dialog.applySettings(settings);
        dialog.setListener(saved -> {
            // This order must match the constructor order above; getIntensity lands at l+4, which
            // showValues prints as the percentage.
            device.setSettings(l, new int[] {saved.getFunction(), saved.getColor(), saved.getLux(), saved.getSensitivity(),
                    saved.getIntensity(), saved.getHours(), saved.getMinutes(), saved.getSeconds()});
            showValues();
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen or a result without data changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_DETECT_MODE: {
                // A missing index (-1) keeps the current mode, and each missing sensitivity falls
                // back to its stored value, so absent extras simply rewrite what the camera
                // already has.
                int index = data.getIntExtra("IndexOfFunctionItems", -1);
                // Four values are written from SETTING_DETECT_MODE in this order: mode, day
                // motion, night motion, IPD sensitivity.
                device.setSettings(CameraDevice.SETTING_DETECT_MODE, new int[] {
                        index >= 0 ? index : device.getSetting(CameraDevice.SETTING_DETECT_MODE),
                        data.getIntExtra("para_sBarMotionDetectDay", device.getSetting(CameraDevice.SETTING_MOTION_DAY)),
                        data.getIntExtra("para_sBarMotionDetectNight", device.getSetting(CameraDevice.SETTING_MOTION_NIGHT)),
                        data.getIntExtra("para_ipd_sensitivity", device.getSetting(CameraDevice.SETTING_IPD_SENSITIVITY))});
                showValues();
                break;
            }
            case REQUEST_REMOTE_MODE: {
                // remote_mode_countdown pairs by position with remote_mode_items; for example,
                // choosing item 2 returns seconds[2] as "countdown" with result 10. An index
                // outside the array leaves the activity open and sets no result.
                int[] seconds = getResources().getIntArray(R.array.remote_mode_countdown);
                int index = data.getIntExtra("IndexOfFunctionItems", -1);
                if (index >= 0 && index < seconds.length) {
                    setResult(RESULT_REMOTE_MODE, new Intent().putExtra("countdown", seconds[index]));
                    finish();
                }
                break;
            }
            // Missing extras become 0 or false, so a result without them turns both timers off at
            // 0:00 with week value 0.
            case REQUEST_LIGHTING_SCHEDULE:
                device.setSettings(CameraDevice.SETTING_SCHEDULE, new int[] {
                        data.getBooleanExtra("onenabled", false) ? 1 : 0, data.getIntExtra("onHour", 0),
                        data.getIntExtra("onMin", 0), data.getIntExtra("onWeek", 0),
                        data.getBooleanExtra("offenabled", false) ? 1 : 0, data.getIntExtra("offHour", 0),
                        data.getIntExtra("offMin", 0), data.getIntExtra("offWeek", 0)});
                showValues();
                break;
            // Acts only when the screen reports the device password type and both passwords are
            // present. The strings go to changePassword as bytes in the platform's default
            // charset, and the new password is returned to the caller with result 1002. Any other
            // combination leaves the activity open.
            case PasswordSettingLauncher.REQUEST_CODE: {
                String oldPwd = data.getStringExtra(PasswordSettingActivity.EXTRA_OLD_PASSWORD);
                String newPwd = data.getStringExtra(PasswordSettingActivity.EXTRA_NEW_PASSWORD);
                if (data.getIntExtra(PasswordSettingActivity.EXTRA_PASSWORD_TYPE, -1) == PASSWORD_TYPE_DEVICE && oldPwd != null && newPwd != null) {
                    device.changePassword(oldPwd.getBytes(), newPwd.getBytes());
                    setResult(RESULT_PASSWORD_CHANGED, new Intent().putExtra("newPassword", newPwd));
                    finish();
                }
                break;
            }
            default:
                break;
        }
    }
}
