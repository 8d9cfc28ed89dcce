/*
 * Drives FragmentActivityWizard through each of its add-camera paths in Robolectric. Shadows set
 * the phone's Wi-Fi, location and Bluetooth, and a StandInCamera answers over a local CameraServer
 * that CameraDevice.init is pointed at. setUp builds this shared state before every test, and
 * tearDown takes it down in turn: activity, device connections, server, then the P2P library. Each
 * wizard test calls start() first, clicks views in the page shown in main_container, and checks
 * the next page, dialogs, the camera's recorded passwords and Wi-Fi, and the wizard's result. Two
 * tests check password strength and Wi-Fi list parsing directly.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.atomslabs.sighthd.R;
import com.jsw.utility.PasswordStrengthChecker;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.app02hd.ActivitySetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.protocol.ioctrl.WifiApInfo;
import standin.BleStandInCamera;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * The add-camera wizard against an in-process stand-in camera and Robolectric's
 * Wi-Fi, location and Bluetooth: one test per path through the wizard, plus the password and Wi-Fi list
 * rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    /**
     * DID of the StandInCamera; every saved-camera check expects this value.
     */
    private static final String DID = "ABCD-123456-XYZAB";
    /**
     * Name of the camera's own access point. It serves as a scan result and as the saved camera's
     * name in the Wi-Fi path.
     */
    private static final String CAMERA_AP = "HD-123456";

    private final Context context = RuntimeEnvironment.getApplication();
    private WifiManager wifiManager;
    private CameraServer server;
    private StandInCamera standIn;
    /**
     * Set only by start(); tearDown skips the activity lifecycle when a test never started the
     * wizard.
     */
    private ActivityController<FragmentActivityWizard> controller;
    private FragmentActivityWizard wizard;

    /**
     * Runs before every test. The phone starts with Wi-Fi on and joined to Home as network 1,
     * location on, BLE present and enabled, and a camera server listening on a local port.
     */
    @Before
    public void setUp() throws Exception {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        joinWifi("Home", 1);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        Settings.Global.putInt(context.getContentResolver(), "mobile_data", 0);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);

        standIn = new StandInCamera(DID, context.getString(R.string.device_default_security_psw), "New camera", "DP-D2");
        // The camera offers Home and Neighbour as networks it can see; the Wi-Fi setup tests
        // expect these two, in this order, in the wizard's list.
        standIn.addWifiAp("Home", 0, 6, 80);
        standIn.addWifiAp("Neighbour", 0, 4, 30);
        server = TestCameras.serve(standIn);
        // Points the P2P layer at localhost and the server's port; a return of 0 is taken as
        // success.
        assertEquals(0, CameraDevice.init("localhost:" + server.getPort()));
        // with a saved camera the wizard keeps this P2P init (it re-inits only for an empty list)
        DeviceDb.addDevice(context, "Garden", "EFGH-000001-OTHER", "other-pw");
        DeviceManager.getInstance(context).loadDevices(context);
    }

    /**
     * The activity is paused, stopped and destroyed first, then open device connections are
     * closed, the server stops, and the P2P library is deinitialized last.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        DeviceManager.getInstance(context).closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    // ---- start and its checks

    @Test
    public void startsWithTheMenu() {
        start();
        assertTrue(page() instanceof AddDevicesMenuFragment);
    }

    /**
     * With Wi-Fi off the menu is held back at first. The wizard turns Wi-Fi on, and the menu
     * appears once the looper has run in 200 ms steps.
     */
    @Test
    public void wifiOffIsTurnedOnFirst() {
        wifiManager.setWifiEnabled(false);
        start();
        assertFalse(page() instanceof AddDevicesMenuFragment);
        waitFor(() -> page() instanceof AddDevicesMenuFragment, 200);
        assertTrue(wifiManager.isWifiEnabled());
    }

    @Test
    public void wifiThatStaysOffIsReported() {
        wifiManager.setWifiEnabled(false);
        // setWifiModifiable(false) makes the shadow ignore setWifiEnabled, so the wizard's attempt
        // fails. The OK on its failure dialog then finishes the activity with no page shown.
        shadowOf(wifiManager).setWifiModifiable(false);
        start();
        String failure = context.getString(R.string.tips_turn_on_wifi_failure);
        waitFor(() -> failure.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 200);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(wizard.isFinishing());
        assertTrue(page() == null);
    }

    @Test
    public void locationOffAsksForLocation() {
        // While location is off no page is shown. The dialog's positive button sends the user to
        // the system location settings.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        start();
        assertTrue(page() == null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.tips_gps_enable_for_getssid), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
    }

    // ---- Wi-Fi (soft-AP) setup

    @Test
    public void wifiSetupAddsTheCamera() {
        // The search finds a single scan result carrying the camera's AP name, at -40 dBm on 2412
        // MHz.
        shadowOf(wifiManager).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance(CAMERA_AP, "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -40, 2412)));
        start();
        click(R.id.btnMenuHdCamera);
        assertTrue(page() instanceof AddDeviceFragment);
        click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
        assertTrue(page() instanceof DeviceSearchFragment);
        // The wizard has added the camera's AP to the configured networks, in the quoted form that
        // isSaved matches.
        assertTrue(isSaved(CAMERA_AP));

        // the phone joins the camera's network: the LAN search finds the DID and the wizard connects
        joinWifi(CAMERA_AP, 7);
        // joinWifi only changes the connection info; this CONNECTED NETWORK_STATE_CHANGED
        // broadcast is what announces the join.
        Intent joined = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        joined.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(joined);
        waitFor(() -> page() instanceof FoundDevicesFragment, 20);
        assertEquals(DID, wizard.cameraDevice.getDid());
        // Two entries: the Home and Neighbour networks the camera reported.
        assertEquals(2, FragmentActivityWizard.getWifiApList().size());

        // weak and mismatched passwords are refused
        fillFoundDevices("homepass", "abc", "abc");
        click(R.id.btnFoundDevicesSave);
        // A too-weak view password brings up the password-failure dialog, recognised by its
        // btn_pwd_fail_ok button.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_pwd_fail_ok));
        fillFoundDevices("homepass", "View1234", "View12345");
        click(R.id.btnFoundDevicesSave);
        assertEquals(context.getString(R.string.toast_new_and_confirm_psw_not_match), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt changed the camera's password.
        assertEquals("admin", standIn.getPassword());

        fillFoundDevices("homepass", "View1234", "View1234");
        click(R.id.btnFoundDevicesSave);
        waitFor(wizard::isFinishing, 20);
        assertEquals("View1234", standIn.getPassword());
        assertEquals("Home", standIn.getJoinedSsid());
        assertEquals("homepass", standIn.getJoinedWifiPassword());
        // The saved camera is named after its AP and carries the new view password.
        assertSavedCamera(Activity.RESULT_OK, CAMERA_AP, "View1234");
    }

    @Test
    public void pickerJoinsThePickedAccessPoint() {
        new BleStandInCamera("00:11:22:33:44:55", "HD-111111", DID, "admin").advertise(context);
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("HD-111111", "00:11:22:33:44:56", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("HD-222222", "00:11:22:33:44:57", "[WPA2-PSK-CCMP]", -40, 2412)));
        start();
        click(R.id.btnMenuHdCamera);
        click(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);
        // the first access point has the Bluetooth camera's name, so the picker lists only the second
        ListView wifiList = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lstSearchResult);
        assertEquals(1, wifiList.getAdapter().getCount());
        // performItemClick with a null view fires the list's item-click listener for position 0.
        wifiList.performItemClick(null, 0, 0);
        idle();
        assertTrue(isSaved("HD-222222"));
        assertFalse(isSaved("HD-111111"));
    }

    // ---- LAN setup, with the camera password page

    @Test
    public void lanSetupSetsPasswordsAndWifi() {
        // The LAN path finds the camera and shows its AP name, quoted, in the connected dialog.
        // Next then leads to the camera password page.
        start();
        click(R.id.btnMenuLan);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wizardOdCamConnConnectedBtnNext) != null, 20);
        AlertDialog connected = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("'HD-123456'", ((TextView) connected.findViewById(R.id.wizard_connected_text_did)).getText().toString());
        connected.findViewById(R.id.wizardOdCamConnConnectedBtnNext).performClick();
        idle();
        assertTrue(page() instanceof CamPasswordFragment);
        assertEquals(DID, text(R.id.cam_did));

        // A weak live-view password is refused even next to a strong admin one, so both fields are
        // checked.
        type(R.id.liveview_pwd, "abc");
        type(R.id.admin_pwd, "Admin1234");
        click(R.id.wizardOdCamBtnSave);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_pwd_fail_ok));
        type(R.id.liveview_pwd, "View1234");
        click(R.id.wizardOdCamBtnSave);
        // Both passwords reach the camera, and are recorded separately, before the Wi-Fi page
        // appears.
        waitFor(() -> page() instanceof SetupDeviceWifiFragment, 100);
        assertEquals("View1234", standIn.getPassword());
        assertEquals("Admin1234", standIn.getAdminPassword());

        ListView list = page().getView().findViewById(R.id.lstSetupWifi);
        // Row 0 is Home, the first network the camera reported.
        list.setItemChecked(0, true);
        type(R.id.edtSetupWifiPassword, "homepass");
        click(R.id.btnSetupWifiOK);
        waitFor(wizard::isFinishing, 20);
        assertEquals("Home", standIn.getJoinedSsid());
        assertSavedCamera(Activity.RESULT_OK, "HD-123456", "View1234");
    }

    // ---- QR and manual add

    @Test
    public void qrCodeAddsTheCamera() {
        // The scan activity's result hands the DID back under SCAN_RESULT. The wizard then
        // finishes at once, saving the camera with the default password and putting a wait time of
        // 100 in the result.
        start();
        click(R.id.btnMenuQrCode);
        Intent scan = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", DID));
        idle();
        assertTrue(wizard.isFinishing());
        assertSavedCamera(Activity.RESULT_OK, "HD-123456", context.getString(R.string.device_default_security_psw));
        assertEquals(100, shadowOf(wizard).getResultIntent().getIntExtra(context.getString(R.string.extra_wait_ap_connected_time), -1));
    }

    @Test
    public void manualAddGoesThroughActivitySetting() {
        start();
        click(R.id.btnMenuManual);
        Intent setting = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySetting.class.getName(), setting.getComponent().getClassName());
        shadowOf(wizard).receiveResult(setting, Activity.RESULT_OK, new Intent().putExtra("P2PDev_id", 7L));
        assertTrue(wizard.isFinishing());
        assertEquals(1, shadowOf(wizard).getResultCode());
        assertEquals(7L, shadowOf(wizard).getResultIntent().getLongExtra("P2PDev_id", -1));
    }

    // ---- outdoor / indoor camera pages, setup failed, reset pages

    @Test
    public void outdoorPagesThenSetupFailedThenResetPages() {
        // With the server stopped the camera cannot be reached, so the outdoor pages end in the
        // setup-failed dialog with its reset button.
        server.stop();
        start();
        click(R.id.btnMenuOutdoorCamera);
        assertTrue(page() instanceof CameraSetupWizardFragment);
        click(R.id.wizardBtnConfighre);
        click(R.id.wizardOdCamConnBtnNext);
        // Four next clicks walk the middle pages to the finish page.
        for (int i = 0; i < 4; i++) {
            click(R.id.wizard_btn_next);
        }
        click(R.id.wizardOdCamConnFinishBtnNext);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wizardBtnReset) != null, 100);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.wizardBtnReset).performClick();
        idle();
        assertTrue(page() instanceof CamResetSlipFragment);
        // Three left swipes move the reset slides to the last one, which holds the next button.
        for (int i = 0; i < 3; i++) {
            swipeLeft(page().getView());
        }
        assertNotNull(page().getView().findViewById(R.id.wizardOdCamResetSlipBtnNext));
    }

    @Test
    public void indoorPagesCloseTheWizard() {
        start();
        click(R.id.btnMenuIndoorPtCamera);
        assertEquals(37, FragmentActivityWizard.getWizardMode());
        click(R.id.wizardBtnConfighre);
        click(R.id.wizardOdCamConnBtnNext);
        // back on the config page, a swipe leaves its button working
        click(R.id.wizardTopLeftBtn);
        swipeLeft(page().getView());
        click(R.id.wizardOdCamConnBtnNext);
        assertNotNull(page().getView().findViewById(R.id.wizard_btn_next));
        page().getView().findViewById(R.id.wizardTopRightBtn).performClick();
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
    }

    // ---- battery camera kit

    @Test
    public void batteryKitPages() {
        start();
        click(R.id.btnMenuBatteryCameraKit);
        assertTrue(page() instanceof AddBatCameraKitFragment);
        click(R.id.btnBatCamKitNext);
        assertTrue(page() instanceof BatteryCameraKitTipsFragment);
        // its view made again, as on a return from the back stack, still has three pages
        Fragment tips = page();
        // Detach then attach destroys and rebuilds the fragment's view but keeps the instance, so
        // the pager and its adapter are built again.
        wizard.getSupportFragmentManager().beginTransaction().detach(tips).commitNow();
        wizard.getSupportFragmentManager().beginTransaction().attach(tips).commitNow();
        assertEquals(3, ((ViewPager) tips.getView().findViewById(R.id.viewPagerBatCamKit)).getAdapter().getCount());
        View ok = page().getView().findViewById(R.id.btnOK);
        // OK stays invisible until the last of the three pages, index 2.
        assertEquals(View.INVISIBLE, ok.getVisibility());
        ((ViewPager) page().getView().findViewById(R.id.viewPagerBatCamKit)).setCurrentItem(2);
        assertEquals(View.VISIBLE, ok.getVisibility());
        click(R.id.btnOK);
        assertTrue(page() instanceof AddSuperSonicFragment);
    }

    // ---- rules

    @Test
    public void passwordRule() {
        // Six characters, letters only, digits only, a string with a space, and 32 characters all
        // fail. Eight lowercase letters and digits pass as MEDIUM, and a capital letter raises
        // them to STRONG.
        PasswordStrengthChecker checker = new PasswordStrengthChecker();
        assertFalse(checker.isStrong("abc123"));
        assertFalse(checker.isStrong("abcdefgh"));
        assertFalse(checker.isStrong("12345678"));
        assertFalse(checker.isStrong("abcd 1234"));
        assertFalse(checker.isStrong("a1234567890123456789012345678901"));
        assertTrue(checker.isStrong("abcd1234"));
        assertEquals(PasswordStrengthChecker.MEDIUM, checker.getStrength("abcd1234"));
        assertEquals(PasswordStrengthChecker.STRONG, checker.getStrength("Abcd1234"));
        assertEquals(PasswordStrengthChecker.WEAK, checker.getStrength("abc"));
        assertEquals(PasswordStrengthChecker.EMPTY, checker.getStrength(""));
    }

    /**
     * Feeds message 28 a Wi-Fi list: a 4-byte header whose first byte is the count, then one
     * 36-byte record per network.
     */
    @Test
    public void wifiListParsing() {
        start();
        // 4 + 2 * 36 = 76 bytes: the header, then two records, the first at offset 4 and the
        // second at 40.
        byte[] data = new byte[4 + 2 * 36];
        data[0] = 2;
        byte[] ssid = "Home".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(ssid, 0, data, 4, ssid.length);
        // In each record the first 32 bytes hold the SSID, and offsets 33, 34 and 35 hold enctype,
        // rssi and status, as the assertions read them.
        data[4 + 32] = 0;
        data[4 + 33] = 6;
        data[4 + 34] = 80;
        data[4 + 35] = 1;
        // Offset 40 is 4 + 36, the start of the second record; its other fields stay zero.
        System.arraycopy("Other".getBytes(StandardCharsets.UTF_8), 0, data, 40, 5);
        wizard.postMessage(28, null, data);
        idle();
        List<WifiApInfo> list = FragmentActivityWizard.getWifiApList();
        assertEquals(2, list.size());
        assertEquals("Home", list.get(0).getString(0));
        assertEquals(6, list.get(0).enctype);
        assertEquals(80, list.get(0).rssi);
        assertEquals(1, list.get(0).status);
        assertEquals("Other", list.get(1).getString(0));

        // A count of 1 followed by only two bytes, shorter than one record, leaves the list empty.
        wizard.postMessage(28, null, new byte[] {1, 0, 0, 0, 'A', 'B'});
        idle();
        assertEquals(0, FragmentActivityWizard.getWifiApList().size());
    }

    // ---- helpers

    private void start() {
        // setup() runs create, start and resume and makes the activity visible. The controller is
        // kept so tearDown can end the lifecycle.
        controller = Robolectric.buildActivity(FragmentActivityWizard.class).setup();
        wizard = controller.get();
        idle();
    }

    private Fragment page() {
        // Returns null when no page is shown, as after a failed start.
        return wizard.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        View view = page().getView().findViewById(id);
        // A missing view fails with its resource name, which shows the step that broke.
        assertNotNull("no view " + wizard.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) page().getView().findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) page().getView().findViewById(id)).getText().toString();
    }

    private void fillFoundDevices(String wifiPwd, String viewPwd, String confirmPwd) {
        ((ListView) page().getView().findViewById(R.id.lstFoundWifi)).setItemChecked(0, true);
        type(R.id.edtFoundWifiPassword, wifiPwd);
        type(R.id.edtFoundViewPassword, viewPwd);
        type(R.id.edtFoundConfirmPassword, confirmPwd);
    }

    private void swipeLeft(View view) {
        // A 150 px left swipe over 20 ms at y 100: down at x 400, moved to 300, up at 250.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 250, 100, 0));
        idle();
    }

    /**
     * The network id sets each join apart: 1 for Home, 7 for the camera's AP.
     */
    private void joinWifi(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    private boolean isSaved(String ssid) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            // Android stores a configured SSID wrapped in double quotes, so the plain name is
            // quoted before comparing.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the wizard's result code, then looks up the returned P2PDev_id in DeviceManager and
     * compares its DID, name and password.
     */
    private void assertSavedCamera(int resultCode, String name, String password) {
        assertEquals(resultCode, shadowOf(wizard).getResultCode());
        long id = shadowOf(wizard).getResultIntent().getLongExtra("P2PDev_id", -1);
        CameraDevice saved = DeviceManager.getInstance(context).getDeviceByDbId(id);  // as the main list takes it
        assertNotNull(saved);
        assertEquals(DID, saved.getDid());
        assertEquals(name, saved.getName());
        assertEquals(password, saved.getPassword());
    }

    private void idle() {
        // Runs only the tasks due now without moving the looper clock; delayed posts need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (advancing its clock stepMs per round) until cond holds, for up to 30 s. */
    private void waitFor(BooleanSupplier cond, long stepMs) {
        // The deadline uses wall time rather than the looper clock, so a condition that never
        // holds fails after 30 s however far the clock has moved.
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                // The short real sleep gives work on other threads time between looper rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        fail("condition not met in time");
    }
}
