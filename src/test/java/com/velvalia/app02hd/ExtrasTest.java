/*
 * Drives the common settings screen, the PIN lock page, the device password screen, the storage
 * account's web login and binding, the camera setup wizard, and three small dialogs, all through
 * Robolectric. Each test builds an activity or dialog, acts on its views as a user would, then
 * checks the state it left behind: static flags, stored tab parameters, toasts, result codes or
 * the device database. Settings persist between activities within one test, so some tests open a
 * screen a second time to see what was stored. The web login service is a shared instance and is
 * reset before every test.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.atomslabs.sighthd.R;
import com.sensorcam.SensorCamCallback;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamInfo;
import com.sensorcam.SensorCamStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import core.account.password.PasswordSettingActivity;
import core.account.password.PasswordSettingLauncher;
import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import standin.WebLoginService;

/** Common settings, PIN lock page, password screen and the storage account's web login. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {
    /**
     * The Robolectric application, used for string lookups and as the context for stores and the
     * device database.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // WebLoginService is reached through getInstance(), so accounts added by one test would
        // otherwise still be there in the next.
        WebLoginService.reset();
    }

    @Test
    public void commonSettingsStoreTheFlagsAndAskForReloadOrRedraw() {
        // Defaults before any screen runs: flag 106 starts on, flag 107 starts off and the
        // connection type is hidden.
        assertTrue(CommonSettingsActivity.getFlag(106));
        assertFalse(CommonSettingsActivity.getFlag(107));
        assertFalse(CommonSettingsActivity.isConnectionTypeVisible());

        CommonSettingsActivity screen = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        ((Switch) screen.findViewById(R.id.commonSettingConnectionType)).setChecked(true);
        assertTrue(CommonSettingsActivity.isConnectionTypeVisible());
        // Turning on the connection-type switch sets result 101 at once, so the caller can tell it
        // needs more than a redraw.
        assertEquals(101, shadowOf(screen).getResultCode());

        ((Switch) screen.findViewById(R.id.commonSettingG711)).setChecked(true);
        ((Switch) screen.findViewById(R.id.commonSettingDetailedInfo)).setChecked(true);
        assertTrue(CommonSettingsActivity.getFlag(107));
        assertTrue(CommonSettingsActivity.isDetailedInfoEnabled());
        // The result code follows the last change: after the two other switches it is 100,
        // replacing the earlier 101.
        assertEquals(100, shadowOf(screen).getResultCode());

        // shown again as stored
        CommonSettingsActivity again = Robolectric.buildActivity(CommonSettingsActivity.class).setup().get();
        // A fresh activity reads the stored values back into its switches, so G711 comes up
        // checked and keep-session keeps its default.
        assertTrue(((Switch) again.findViewById(R.id.commonSettingG711)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.commonSettingKeepSession)).isChecked());
    }

    @Test
    public void pinLockPageWritesTheTabParaValue() {
        ActivityPasscodeLock page = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get();
        ((Switch) page.findViewById(R.id.passcodeLockSwitch)).setChecked(true);
        ((EditText) page.findViewById(R.id.passcodeLockPin)).setText("4821");
        ((EditText) page.findViewById(R.id.passcodeLockPinConfirm)).setText("4812");
        // The PIN and its confirmation differ in two digits, so save must show the mismatch toast
        // and leave the page open.
        page.findViewById(R.id.passcodeLockSave).performClick();
        assertEquals(context.getString(R.string.passcode_lock_pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());

        ((EditText) page.findViewById(R.id.passcodeLockPinConfirm)).setText("4821");
        page.findViewById(R.id.passcodeLockSave).performClick();
        assertTrue(page.isFinishing());
        // The stored value is the on/off digit followed by the PIN: lock on (1) plus "4821" gives
        // "14821".
        assertEquals("14821", DeviceDb.getInstance(context).getTabPara().getValue());

        ActivityPasscodeLock off = Robolectric.buildActivity(ActivityPasscodeLock.class).setup().get();
        // The second page starts from the stored value, so its switch is already on.
        assertTrue(((Switch) off.findViewById(R.id.passcodeLockSwitch)).isChecked());
        ((Switch) off.findViewById(R.id.passcodeLockSwitch)).setChecked(false);
        off.findViewById(R.id.passcodeLockSave).performClick();
        assertEquals('0', DeviceDb.getInstance(context).getTabPara().getValue().charAt(0));
        // Turning the lock off rewrites the first digit to '0' and keeps a single tab-parameter
        // row, so the earlier one is updated, not duplicated.
        assertEquals(1, DeviceDb.getInstance(context).getTabParaCount());
    }

    @Test
    public void passwordScreenRefusesAWrongOldOrWeakNewPassword() {
        DeviceDb.addDevice(context, "Garden", "ABCD-123456-XYZAB", "admin1");
        DeviceManager manager = DeviceManager.getInstance(context);
        manager.loadDevices(context);
        CameraDevice device = DeviceManager.getDeviceById("ABCD-123456-XYZAB");

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The test expects the launcher to start the password screen with request code 7, not the
        // 1002 passed in.
        PasswordSettingLauncher.launch(caller, device, 1002, true);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        // The started intent carries the device, and the screen shows its saved name "Garden".
        PasswordSettingActivity screen = Robolectric.buildActivity(PasswordSettingActivity.class, started.intent)
                .setup().get();
        assertEquals("Garden", ((TextView) screen.findViewById(R.id.passwordSettingDevice)).getText().toString());
        ((EditText) screen.findViewById(R.id.passwordSettingOld)).setText("wrong");
        ((EditText) screen.findViewById(R.id.passwordSettingNew)).setText("Kestrel2024");
        ((EditText) screen.findViewById(R.id.passwordSettingConfirm)).setText("Kestrel2024");
        screen.findViewById(R.id.passwordSettingOk).performClick();
        // The old password is checked against the stored "admin1" before the new one is looked at.
        assertEquals(context.getString(R.string.password_setting_wrong_old), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.passwordSettingOld)).setText("admin1");
        ((EditText) screen.findViewById(R.id.passwordSettingNew)).setText("short");
        ((EditText) screen.findViewById(R.id.passwordSettingConfirm)).setText("short");
        screen.findViewById(R.id.passwordSettingOk).performClick();
        // With the old password right, "short" fails the strength check, and the screen stays
        // open.
        assertEquals(context.getString(R.string.password_setting_weak), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /**
     * Runs one web login and blocks until it fails or succeeds. The latch is released only by
     * onLoginFailed and onLoginSuccess. onLoginInfo just records the info, and onLogout is
     * ignored. The outcome reference is shared with the caller and overwritten on each call. The
     * returned info is whatever a failure or info callback last set, and may be null.
     */
    private SensorCamInfo login(SensorCamEditor editor, String user, String pwd, AtomicReference<String> outcome)
            throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<SensorCamInfo> info = new AtomicReference<>();
        editor.setCallback(new SensorCamCallback() {
            @Override
            public void onLogout() {
            }

            @Override
            public void onLoginFailed(SensorCamInfo i) {
                info.set(i);
                outcome.set("failed");
                done.countDown();
            }

            @Override
            public void onLoginInfo(SensorCamInfo i) {
                info.set(i);
            }

            @Override
            public void onLoginSuccess() {
                outcome.set("success");
                done.countDown();
            }
        });
        editor.login(user, pwd);
        // A five second bound, so a login that never calls back fails the test instead of hanging
        // it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return info.get();
    }

    @Test
    public void storageAccountWebLoginAndBinding() throws InterruptedException {
        WebLoginService.getInstance().addAccount("bob", "tulip-9");
        SensorCamEditor editor = SensorCamStore.edit(context);
        AtomicReference<String> outcome = new AtomicReference<>();

        login(editor, "bob", "daisy", outcome);
        assertEquals("failed", outcome.get());
        assertFalse(editor.isLoggedIn());
        // A failed login stores nothing: the saved user name stays empty.
        assertEquals("", SensorCamStore.getUserName(context));

        login(editor, "bob", "tulip-9", outcome);
        assertEquals("success", outcome.get());
        assertTrue(editor.isLoggedIn());
        assertEquals("bob", SensorCamStore.getUserName(context));
        // Only a successful login stores the user name and password in SensorCamStore.
        assertEquals("tulip-9", SensorCamStore.getPassword(context));

        // Before binding, checkBinding gives -1. bind gives 0, and afterwards checkBinding also
        // gives 0.
        assertEquals(-1, editor.checkBinding("SCAM-000111-ABCDE"));
        assertEquals(0, editor.bind("SCAM-000111-ABCDE"));
        assertEquals(0, editor.checkBinding("SCAM-000111-ABCDE"));
    }

    @Test
    public void setupGuideSavesTheCameraFromTheWizard() {
        SensorCamEditor editor = SensorCamStore.edit(context);
        // The wizard reads SSID, DID and password from the shared editor, so these must be set
        // before its first activity is built.
        editor.setSsid("SensorCam-77");
        editor.setDid("SCAM-000222-QWERT");
        editor.setPassword("123456");

        com.sensorcam.wizard.NewSetupCameraActivity found =
                Robolectric.buildActivity(com.sensorcam.wizard.NewSetupCameraActivity.class).setup().get();
        assertEquals("SensorCam-77", ((TextView) found.findViewById(R.id.sensorcamNewSetupSsid)).getText().toString());
        found.findViewById(R.id.sensorcamNewSetupNext).performClick();
        // Next starts the guide activity, and that intent is passed to it.
        Intent next = shadowOf(found).getNextStartedActivity();
        assertNotNull(next);

        com.sensorcam.wizard.FirstGuideOnActivity guide =
                Robolectric.buildActivity(com.sensorcam.wizard.FirstGuideOnActivity.class, next).setup().get();
        guide.findViewById(R.id.sensorcamGuideSkip).performClick();
        assertTrue(guide.isFinishing());
        DeviceManager manager = DeviceManager.getInstance(context);
        // Skipping the guide saves the camera to the database, but the manager sees it only after
        // loadDevices reloads the list.
        manager.loadDevices(context);
        assertNotNull(DeviceManager.getDeviceById("SCAM-000222-QWERT"));
    }

    @Test
    public void firmwareWaitDialogCountsDownAndKeepsTheFinishText() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A two-second countdown. After one second of main-looper time the tip text should contain
        // the wait-time string formatted with 1.
        FirmwareWaitDialog dialog = new FirmwareWaitDialog(activity, 2, 0);
        dialog.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView tip = dialog.findViewById(R.id.text_tip);
        assertTrue(tip.getText().toString().contains(context.getString(R.string.tips_wait_time, 1)));
        // Three more seconds run the countdown out. The OK button then reads the finish text, and
        // the tip starts with it.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(context.getString(R.string.finish), dialog.okButton.getText().toString());
        assertTrue(tip.getText().toString().startsWith(context.getString(R.string.finish)));
    }

    @Test
    public void loadingDialogClosesWhenItsSecondsRunOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The third argument is the text resource shown in the tip, checked right after show().
        LoadingDialog dialog = new LoadingDialog(activity, 2, R.string.finish);
        dialog.show();
        assertEquals(context.getString(R.string.finish), ((TextView) dialog.findViewById(R.id.text_tip)).getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one of two seconds the dialog is still up. It closes only after the second has
        // passed.
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tipsDialogShowsItsMessageAndOkOnlyWithAListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.app.view.TipsAlertDialog builder = new com.app.view.TipsAlertDialog(activity, "Battery low");
        // The listener needs the dialog, which exists only once show() returns, so the reference
        // is filled in afterwards.
        AtomicReference<android.app.AlertDialog> shown = new AtomicReference<>();
        builder.setOkListener(v -> shown.get().dismiss());
        shown.set(builder.show());
        assertEquals("Battery low", ((TextView) shown.get().findViewById(R.id.tipsDialogMsg)).getText().toString());
        shown.get().findViewById(R.id.tipsDialogOk).performClick();
        assertFalse(shown.get().isShowing());

        android.app.AlertDialog plain = new com.app.view.TipsAlertDialog(activity, "Battery low").show();
        // Built with no OK listener, the dialog hides its OK button entirely (GONE).
        assertEquals(android.view.View.GONE, plain.findViewById(R.id.tipsDialogOk).getVisibility());
    }
}
