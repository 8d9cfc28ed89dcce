package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.atomslabs.sighthd.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kyleduo.switchbutton.SwitchButton;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.wizard.FragmentActivityWizard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.function.BooleanSupplier;

import app.device.DidCodec;
import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * The camera settings screen (ActivitySetting) and its advanced settings, against an in-process
 * stand-in camera, plus the DID rules.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A well-formed DID as the tests expect it: upper case, four letters, six digits and five
     * letters joined by dashes.
     */
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    /**
     * The Robolectric application context, shared by DeviceDb, DeviceManager and the string
     * lookups in the assertions.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "DP-D2");
        server = TestCameras.serve(standIn);
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(new Handler(Looper.getMainLooper()), "localhost:" + server.getPort()));
    }

    @After
    public void stopCamera() {
        // Devices are closed before the server stops, so open sessions do not end up talking to a
        // server that is gone; P2P de-initialisation comes last.
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    // ---- helpers ----

    /** Runs the main looper until the condition holds (camera replies arrive on other threads). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 10-second deadline bounds every wait; fail throws, so a timeout ends the loop with
        // an error that names what was being waited for.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs any handler posts already queued by camera threads, so the
            // condition sees their effects in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // A short sleep lets the network threads make progress between polls without a busy
            // spin.
            Thread.sleep(20);
        }
    }

    /** A saved camera, connected and logged in to the stand-in. */
    private CameraDevice savedConnectedCamera() throws InterruptedException {
        // The device is written to storage first; loadDevices then puts it at index 0, which is
        // the index that the edit screens and getDevice use.
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        CameraDevice camera = DeviceManager.getDevice(0);
        manager.connectDevice(camera, 0);
        waitFor("login", camera::isAuthorized);
        return camera;
    }

    /**
     * An intent with no P2PDev_index opens the screen in add mode, with empty fields.
     */
    private static ActivitySetting addScreen() {
        return Robolectric.buildActivity(ActivitySetting.class, new Intent()).setup().get();
    }

    /**
     * Passing P2PDev_index opens the saved camera at that index for editing; the controller is
     * returned so a test can later pause and destroy the screen.
     */
    private static ActivityController<ActivitySetting> editScreen(int index) {
        return Robolectric.buildActivity(ActivitySetting.class,
                new Intent().putExtra("P2PDev_index", index)).setup();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Reads the current text of a TextView or EditText in an activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        // Same as the activity version, but searches inside a view such as a list row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void assertTip(int message) {
        // Checks the newest alert dialog's message against the string resource.
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tip);
        assertEquals(context.getString(message), shadowOf(tip).getMessage().toString());
        tip.dismiss();
        // Resetting clears the latest-dialog record, so the next check cannot pass on a stale tip
        // from an earlier save.
        ShadowAlertDialog.reset();
    }

    /** Opens the advanced settings from the settings screen (request 9). */
    private static ActivityController<ActivityAdvancedSetting> openAdvanced(ActivitySetting setting) {
        // The click must start the advanced screen for a result; the request code 9 and the class
        // name are checked before the screen is built from that same intent.
        setting.findViewById(R.id.btn_advance).performClick();
        ShadowActivity.IntentForResult started = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(9, started.requestCode);
        assertEquals(ActivityAdvancedSetting.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityAdvancedSetting.class, started.intent).setup();
    }

    /** Runs a screen the advanced settings started and hands its result back. */
    private static <T extends Activity> T runChild(Activity parent, Class<T> screen) {
        // Peek leaves the started intent queued, so returnResult can still take it later; taking
        // it here would leave returnResult with nothing to read.
        Intent intent = shadowOf(parent).peekNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void returnResult(Activity parent, Activity child) {
        // Takes the queued intent and hands the child's result code and result intent to the
        // parent, as the system would when the child finishes.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    // ---- add and edit ----

    @Test
    public void addByHandShowsTheCameraInTheMainListConnected() throws Exception {
        // the main screen connects through the app's own P2P setting (localhost:32100)
        CameraServer appPort = TestCameras.serveOn(32100, standIn);
        // The second server on the fixed app port is always stopped in finally, so a failing
        // assertion does not leave the port taken for later tests.
        try {
            MainApplication app = MainApplication.getInstance();
            app.setGdprAgreed(true);
            // The GDPR flag and the installed version code are set before ActivityMain is built.
            app.setPreviousVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            // the wizard starts on its menu on a known Wi-Fi with location on and mobile data off
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            WifiInfo home = ShadowWifiInfo.newInstance();
            shadowOf(home).setSSID("Home");
            shadowOf(home).setNetworkId(1);
            shadowOf(wifi).setConnectionInfo(home);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
            Settings.Global.putInt(context.getContentResolver(), "mobile_data", 0);
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // Idling lets the main screen finish its queued start-up work before the add button is
            // clicked.
            shadowOf(Looper.getMainLooper()).idle();
            main.findViewById(R.id.img_add_device).performClick();
            ShadowActivity.IntentForResult wizardStart = shadowOf(main).getNextStartedActivityForResult();
            FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class, wizardStart.intent)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The wizard's current page sits in main_container; its manual-entry button starts
            // ActivitySetting for a result.
            wizard.getSupportFragmentManager().findFragmentById(R.id.main_container).getView()
                    .findViewById(R.id.btnMenuManual).performClick();
            ShadowActivity.IntentForResult settingStart = shadowOf(wizard).getNextStartedActivityForResult();
            ActivitySetting screen = Robolectric.buildActivity(ActivitySetting.class, settingStart.intent).setup().get();

            type(screen, R.id.cam_name, "Garage");
            // A lower-case DID is typed on purpose; the saved camera must still report the
            // upper-case DID, which shows the input is normalised before saving.
            type(screen, R.id.dev_id1, "abcd-123456-xyzab");
            type(screen, R.id.view_pwd, PASSWORD);
            screen.findViewById(R.id.setting_tv_save).performClick();
            // Saving finishes the settings screen, and passing its result to the wizard must
            // finish the wizard too; the wizard's result then goes back to the main screen.
            assertTrue(screen.isFinishing());
            shadowOf(wizard).receiveResult(settingStart.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            assertTrue(wizard.isFinishing());
            shadowOf(main).receiveResult(wizardStart.intent, shadowOf(wizard).getResultCode(), shadowOf(wizard).getResultIntent());

            CameraDevice camera = DeviceManager.getDevice(0);
            assertEquals(DID, camera.getDid());
            waitFor("connected", () -> camera.getConnectStatus() == CameraDevice.CONN_CONNECTED);
            ListView list = main.findViewById(R.id.lst_cams);
            // The adapter builds row 0 directly, so the name and status text can be read without
            // laying out the list.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Garage", text(row, R.id.cam_name1));
            // The status text only has to begin with the connected string, so any suffix the row
            // adds does not break the check.
            assertTrue(text(row, R.id.cam_status1).startsWith(context.getString(R.string.info_connected)));
        } finally {
            appPort.stop();
        }
    }

    @Test
    public void addRefusesEmptyFieldsBadAndDuplicateDids() {
        // Two saved cameras give the duplicate cases something to collide with.
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        DeviceDb.addDevice(context, "Shed", "EFG-654321-KLMNO", PASSWORD);
        manager.loadDevices(context);
        ActivitySetting screen = addScreen();
        // Each case changes one thing from a valid entry and names the tip it must produce.
        // Resource ids are kept as strings so they fit in the table, and they are parsed back
        // before the check.
        String[][] cases = {
                // name, DID, password, the tip
                {"", "EFGH-654321-KLMNO", PASSWORD, "" + R.string.tips_input_camname},
                {"Garage", "EFGH-654321-KLMNO", "", "" + R.string.tips_input_password},
                {"Garage", "", PASSWORD, "" + R.string.tips_input_devid},
                {"Garage", "ABC-1234", PASSWORD, "" + R.string.tips_did_15_char},
                {"Garage", "ABCD-12X456-XYZAB", PASSWORD, "" + R.string.tips_invalid_did},
                {"Garage", "%%%%%%%%%%%%%%%%%%%%", PASSWORD, "" + R.string.tips_invalid_did},
                {"Garage", DidCodec.encode("XXXX-12345-1234"), PASSWORD, "" + R.string.tips_invalid_did},
                {"Garage", "abcd-123456-xyzab", PASSWORD, "" + R.string.tips_same_did},
                {"Garage", "EFG-654321-KLMNO ", PASSWORD, "" + R.string.tips_same_did},
        };
        // The same screen is reused for every case; each refused save has to leave it open for the
        // next one.
        for (String[] c : cases) {
            type(screen, R.id.cam_name, c[0]);
            type(screen, R.id.dev_id1, c[1]);
            type(screen, R.id.view_pwd, c[2]);
            screen.findViewById(R.id.setting_tv_save).performClick();
            assertTip(Integer.parseInt(c[3]));
        }
        assertFalse(screen.isFinishing());
        // loadDevices still returns 2, so none of the refused entries reached storage.
        assertEquals(2, manager.loadDevices(context));
    }

    @Test
    public void editNameAndPassword() throws Exception {
        savedConnectedCamera();
        ActivitySetting screen = editScreen(0).get();
        assertEquals("Porch", text(screen, R.id.cam_name));
        assertEquals(DID, text(screen, R.id.dev_id1));
        assertEquals(PASSWORD, text(screen, R.id.view_pwd));

        type(screen, R.id.cam_name, "Back door");
        type(screen, R.id.view_pwd, "new-pass");
        screen.findViewById(R.id.setting_tv_save).performClick();

        // The edit result carries the edited index and asks the caller to reconnect, since the
        // password changed.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(0, result.getIntExtra("P2PDev_index", -1));
        assertTrue(result.getBooleanExtra("needReconnect", false));
        CameraDevice camera = DeviceManager.getDevice(0);
        assertEquals("Back door", camera.getName());
        assertEquals("new-pass", camera.getPassword());
        // The new name also has to reach the camera itself, which arrives asynchronously.
        waitFor("camera name", () -> "Back door".equals(standIn.getName()));
        // Overwriting the in-memory values and then reloading shows that the saved name and
        // password come from storage, not from the object the screen changed.
        camera.setName("not saved");
        camera.setPassword("not saved");
        manager.loadDevices(context);
        assertEquals("Back door", camera.getName());
        assertEquals("new-pass", camera.getPassword());
    }

    // ---- QR and LAN search ----

    @Test
    public void editShowsTheDidAsQrCode() throws Exception {
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        ActivitySetting screen = editScreen(0).get();
        // The QR image is drawn after queued main-looper work runs, so the looper is idled before
        // the image is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.settingBarcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // The bitmap's pixels are decoded with ZXing's QR reader; the decoded text must be the
        // plain DID.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(DID, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
    }

    @Test
    public void scannedQrFillsTheDid() {
        ActivitySetting screen = addScreen();
        screen.findViewById(R.id.settingBarcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(scan);

        // An encoded DID from the scanner is decoded into the DID field, and the name is filled in
        // as well.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", DidCodec.encode(DID)).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        assertEquals(DID, text(screen, R.id.dev_id1));
        assertEquals("HD-123456", text(screen, R.id.cam_name));

        screen.findViewById(R.id.settingBarcode).performClick();
        scan = shadowOf(screen).getNextStartedActivityForResult();
        // A plain DID in a QR code is taken as it is and replaces the earlier value.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "EFGH-654321-KLMNO").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("EFGH-654321-KLMNO", text(screen, R.id.dev_id1));

        // a code that is neither a DID nor encoded data
        screen.findViewById(R.id.settingBarcode).performClick();
        scan = shadowOf(screen).getNextStartedActivityForResult();
        // A CODE_39 scan of "12345" is neither form, so a wrong-DID toast is shown and the DID
        // field keeps its previous value.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "12345").putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
        assertEquals(context.getString(R.string.info_connect_wrong_did), ShadowToast.getTextOfLatestToast());
        assertEquals("EFGH-654321-KLMNO", text(screen, R.id.dev_id1));
    }

    @Test
    public void lanSearchPickFillsTheDid() throws Exception {
        ActivitySetting screen = addScreen();
        screen.findViewById(R.id.setting_tv_search).performClick();

        waitFor("search results", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog == null ? null : dialog.findViewById(R.id.lstSearchResult);
            return list != null && dialog.isShowing() && list.getAdapter().getCount() == 1;
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.findViewById(R.id.lstSearchResult);
        // populateItems creates the child views that performItemClick needs.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);

        assertEquals(DID, text(screen, R.id.dev_id1));
        assertEquals("HD-123456", text(screen, R.id.cam_name));
        // Picking a result fills the DID and name, then closes the dialog.
        assertFalse(dialog.isShowing());
    }

    // ---- switches and arm ----

    @Test
    public void emailAlertAndEventNotifyReachTheCameraAndReadBack() throws Exception {
        savedConnectedCamera();
        ActivityController<ActivitySetting> controller = editScreen(0);
        ActivitySetting screen = controller.get();
        SwitchButton email = screen.findViewById(R.id.check_email);
        CheckBox notify = screen.findViewById(R.id.check_event_notify);
        // The event-notify row becomes visible only after the camera's settings reply, so its
        // visibility marks that the reply was handled.
        waitFor("settings reply", () -> screen.findViewById(R.id.TableRow_eventnotify).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.TableRow_email).getVisibility());
        assertFalse(email.isChecked());
        assertTrue(notify.isChecked());

        // Changing the switch and the checkbox sends each value to the camera; there is no save
        // button involved.
        email.setChecked(true);
        notify.setChecked(false);
        waitFor("camera state", () -> standIn.getSetting(CameraDevice.SETTING_EMAIL_ALERT) == 1
                && standIn.getSetting(CameraDevice.SETTING_EVENT_NOTIFY) == 0);
        // The first screen is destroyed before reopening, so the second screen's values can only
        // come from a fresh reply from the camera.
        controller.pause().stop().destroy();

        ActivitySetting again = editScreen(0).get();
        SwitchButton email2 = again.findViewById(R.id.check_email);
        waitFor("settings reply", () -> again.findViewById(R.id.TableRow_eventnotify).getVisibility() == View.VISIBLE);
        assertTrue(email2.isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.check_event_notify)).isChecked());
    }

    @Test
    public void cameraWithoutEmailAlertOrAdvancedSettingsHidesThem() throws Exception {
        standIn.setCapabilities(0);
        savedConnectedCamera();
        ActivitySetting screen = editScreen(0).get();
        waitFor("settings reply", () -> screen.findViewById(R.id.TableRow_eventnotify).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.TableRow_email).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.TableRow_eventnotify).getVisibility());
        assertTrue(screen.findViewById(R.id.linoutAdvance).getVisibility() != View.VISIBLE);
    }

    @Test
    public void armAndDisarm() throws Exception {
        CameraDevice camera = savedConnectedCamera();
        ActivitySetting screen = editScreen(0).get();
        // The disarm row appears once the arm state has come back from the camera; clicking the
        // arm image before then would act on an unknown state.
        waitFor("arm state", () -> screen.findViewById(R.id.settingTableRowDisarm).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.imageViewArm).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("armed", () -> standIn.getArmStatus() == 1 && camera.isArmed());
        waitFor("armed image", () -> shadowOf(((ImageView) screen.findViewById(R.id.imageViewArm)).getDrawable())
                .getCreatedFromResId() == R.drawable.animation_arm);

        screen.findViewById(R.id.imageViewArm).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("disarmed", () -> standIn.getArmStatus() == 0 && !camera.isArmed());
        waitFor("disarmed image", () -> shadowOf(((ImageView) screen.findViewById(R.id.imageViewArm)).getDrawable())
                .getCreatedFromResId() == R.drawable.animation_disarm);
    }

    // ---- advanced settings ----

    @Test
    public void detectionModeChangesTheCameraAndShowsWhenReopened() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        // The advanced entry becomes visible only once the camera's capabilities are known.
        waitFor("advanced button", () -> setting.findViewById(R.id.linoutAdvance).getVisibility() == View.VISIBLE);
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();

        advanced.findViewById(R.id.advDetectMode).performClick();
        ActivityDetectMode mode = runChild(advanced, ActivityDetectMode.class);
        ListView list = mode.findViewById(R.id.lvContent);
        shadowOf(list).populateItems();
        // Item 1 finishes the detect-mode screen at once; passing its result on makes the advanced
        // screen send mode 1 to the camera.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(mode.isFinishing());
        returnResult(advanced, mode);
        waitFor("camera detection mode", () -> standIn.getSetting(CameraDevice.SETTING_DETECT_MODE) == 1);

        // The reopened advanced screen must preselect item 1 and show the PIR label, so it reads
        // the mode the camera now holds.
        ActivityAdvancedSetting reopened = openAdvanced(setting).get();
        reopened.findViewById(R.id.advDetectMode).performClick();
        Intent intent = shadowOf(reopened).peekNextStartedActivityForResult().intent;
        assertEquals(1, intent.getIntExtra("SelectedItem", -1));
        assertTrue(text(reopened, R.id.advDetectModeValue).startsWith(context.getString(R.string.detect_mode_pir)));
    }

    @Test
    public void motionLevelsChangeTheCamera() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();

        advanced.findViewById(R.id.advDetectMode).performClick();
        ActivityDetectMode mode = runChild(advanced, ActivityDetectMode.class);
        SeekBar day = mode.findViewById(R.id.sBarMotionDetectionDay);
        // Progress 39 is expected to reach the camera as level 40, and the reopened screen passes
        // 40 back as the day level.
        day.setProgress(39);
        // the result is sent when a drag ends
        shadowOf(day).getOnSeekBarChangeListener().onStopTrackingTouch(day);
        // The detect-mode screen is finished by hand here, since a level change does not close it.
        mode.finish();
        returnResult(advanced, mode);
        waitFor("camera day level", () -> standIn.getSetting(CameraDevice.SETTING_MOTION_DAY) == 40);

        ActivityAdvancedSetting reopened = openAdvanced(setting).get();
        reopened.findViewById(R.id.advDetectMode).performClick();
        assertEquals(40, shadowOf(reopened).peekNextStartedActivityForResult().intent
                .getIntExtra("para_sBarMotionDetectDay", -1));
    }

    @Test
    public void remoteModeCountdownReturnsThroughTheSettingsScreen() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();

        advanced.findViewById(R.id.advRemoteMode).performClick();
        ActivityFunctionItems items = runChild(advanced, ActivityFunctionItems.class);
        ListView list = items.findViewById(R.id.lvContent);
        shadowOf(list).populateItems();
        // Item 2 of the remote-mode list produces result code 10 with a countdown of 200.
        list.performItemClick(list.getChildAt(2), 2, 2);
        returnResult(advanced, items);

        assertEquals(10, shadowOf(advanced).getResultCode());
        assertEquals(200, shadowOf(advanced).getResultIntent().getIntExtra("countdown", -1));
        // The advanced screen's result is passed to the settings screen by hand; the settings
        // screen must forward code 10 and the countdown, and add the camera index 0.
        shadowOf(setting).receiveResult(advanced.getIntent(), 10,
                shadowOf(advanced).getResultIntent());
        assertEquals(10, shadowOf(setting).getResultCode());
        assertEquals(200, shadowOf(setting).getResultIntent().getIntExtra("countdown", -1));
        assertEquals(0, shadowOf(setting).getResultIntent().getIntExtra("P2PDev_index", -1));
    }

    @Test
    public void lightingScheduleChangesTheCameraAndShowsWhenReopened() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();

        advanced.findViewById(R.id.advLightingSchedule).performClick();
        ActivityLightingSchedule schedule = runChild(advanced, ActivityLightingSchedule.class);
        schedule.findViewById(R.id.tvScheduleOffTime).performClick();
        TimePicker picker = schedule.findViewById(R.id.repeatWeekdayTimePicker);
        // Setting the hour right after switching to the off time must show on the off-time label.
        picker.setHour(7);
        // the first change after switching to the off time is kept
        assertEquals("07:00" + context.getString(R.string.timeScheduleAM), text(schedule, R.id.tvScheduleOffTime));
        picker.setMinute(30);
        LinearLayout offDays = schedule.findViewById(R.id.llRepeatWeekdayOff);
        ((ToggleButton) offDays.getChildAt(0)).setChecked(false);
        schedule.findViewById(R.id.advtimeScheduleBtnSave).performClick();
        returnResult(advanced, schedule);

        int s = CameraDevice.SETTING_SCHEDULE;
        // The test expects the off hour and minute in slots s+5 and s+6; they are written
        // asynchronously, so the test waits for both.
        waitFor("camera schedule", () -> standIn.getSetting(s + 5) == 7 && standIn.getSetting(s + 6) == 30);
        // 126 is the week value the camera holds once the first off-day is cleared, and 18 in s+1
        // is left as it was before the edit.
        assertEquals(126, standIn.getSetting(s + 7));
        assertEquals(18, standIn.getSetting(s + 1));

        ActivityAdvancedSetting reopened = openAdvanced(setting).get();
        // The reopened summary is formatted from 18, 0, 7 and 30, and the schedule screen is
        // started with the off hour and week read back from the camera.
        assertEquals(context.getString(R.string.adv_schedule_value, 18, 0, 7, 30), text(reopened, R.id.advLightingScheduleValue));
        reopened.findViewById(R.id.advLightingSchedule).performClick();
        Intent intent = shadowOf(reopened).peekNextStartedActivityForResult().intent;
        assertEquals(7, intent.getIntExtra("offHour", -1));
        assertEquals(126, intent.getIntExtra("offWeek", -1));
    }

    @Test
    public void lightSettingsChangeTheCameraAndShowWhenReopened() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();
        waitFor("camera settings", () -> text(advanced, R.id.advLightSettingValue).endsWith("50%"));

        advanced.findViewById(R.id.advLightSetting).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("50%", ((TextView) dialog.findViewById(R.id.txt_light_dimmer)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.sbar_pir_sensitivity)).setProgress(7);
        dialog.findViewById(R.id.btn_light_setting_save).performClick();

        waitFor("camera light", () -> standIn.getSetting(CameraDevice.SETTING_LIGHT + 4) == 80);
        ActivityAdvancedSetting reopened = openAdvanced(setting).get();
        assertTrue(text(reopened, R.id.advLightSettingValue).endsWith("80%"));
        reopened.findViewById(R.id.advLightSetting).performClick();
        assertEquals("80%", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_light_dimmer))
                .getText().toString());
    }

    @Test
    public void passwordChangeFillsTheSettingsField() throws Exception {
        savedConnectedCamera();
        ActivitySetting setting = editScreen(0).get();
        ActivityAdvancedSetting advanced = openAdvanced(setting).get();

        advanced.findViewById(R.id.advPassword).performClick();
        ShadowActivity.IntentForResult password = shadowOf(advanced).getNextStartedActivityForResult();
        // The password screen is started with request code 7. Its OK result with passwordType 1002
        // becomes the advanced screen's own result code, which the settings screen uses to fill
        // its password field.
        assertEquals(7, password.requestCode);
        shadowOf(advanced).receiveResult(password.intent, Activity.RESULT_OK, new Intent()
                .putExtra("passwordType", 1002).putExtra("oldPwd", PASSWORD).putExtra("newPwd", "new-pass"));

        assertEquals(1002, shadowOf(advanced).getResultCode());
        shadowOf(setting).receiveResult(advanced.getIntent(), 1002,
                shadowOf(advanced).getResultIntent());
        assertEquals("new-pass", text(setting, R.id.view_pwd));
        waitFor("camera password", () -> "new-pass".equals(standIn.getPassword()));
    }

    // ---- DID rules ----

    @Test
    public void didRules() {
        // Normalising trims the spaces and upper-cases the letters, which gives the same form the
        // add screen stores.
        assertEquals(DID, CameraDevice.normalizeDid(" abcd-123456-xyzab "));
        assertTrue(CameraDevice.isValidDid(DID));
        // A DID without dashes, or with a letter among the six digits, is invalid; so are empty
        // and null input.
        assertFalse(CameraDevice.isValidDid("ABCD123456XYZAB"));
        assertFalse(CameraDevice.isValidDid("ABCD-12X456-XYZAB"));
        assertFalse(CameraDevice.isValidDid(""));
        assertFalse(CameraDevice.isValidDid(null));
        String encoded = DidCodec.encode(DID);
        // Decoding the encoded bytes over their full length gives back the DID unchanged.
        assertEquals(DID, new String(DidCodec.decode(encoded.getBytes(), 0, encoded.length())));
    }
}
