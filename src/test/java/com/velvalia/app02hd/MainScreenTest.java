/*
 * Drives ActivityMain through Robolectric, launched as the launcher would launch it, and checks
 * its behaviour against a StandInCamera served by CameraServer. Each feature test sets up state in
 * MainApplication, DeviceDb or shared preferences before it launches the activity. It then clicks
 * views, dialogs and menu rows and runs the main looper with idle or waitFor, because connection
 * work happens on other threads. Every controller is recorded so that tearDown can destroy the
 * live activities, close the devices, restore the crash handler, stop the server and deinitialise
 * the p2p layer. The rule tests call MainApplication and ActivityMain static methods directly,
 * with no activity.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.atomslabs.sighthd.R;
import com.p2p.pppp_api.PPPP_APIs;
import com.sensorcam.SensorCamStore;
import com.sensorcam.wizard.AdvGuideStorageActivity;
import com.velvalia.jcloud.JCloudManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import core.account.password.PasswordSettingActivity;
import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.device.support.GdprWebView;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;
import standin.WebLoginService;

/**
 * The main screen's features through ActivityMain as the launcher starts it, against a stand-in
 * camera on the port of R.string.pppp_init_params (localhost:32100), and the rules they rest on:
 * the quad-slot store, the PIN check, the status text and colour per code.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Two distinct camera ids. Tests that need two rows save both, and the quad-slot rule test
     * uses them as two separate keys.
     */
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String DID_2 = "ABCD-654321-QRSTU";
    /**
     * Both saved cameras and the default StandInCamera share this password, so a saved device
     * connects unless a test builds standIn with a different one.
     */
    private static final String PASSWORD = "secret-1";

    /**
     * The Robolectric application. Resources, preferences, DeviceDb and DeviceManager are all
     * reached through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * start adds every controller here, so tearDown can destroy any activity a test left running.
     */
    private final List<ActivityController<ActivityMain>> controllers = new ArrayList<>();
    /**
     * Stays null until startServer runs. Some tests call startServer only after launch so the
     * cameras fail first, and tearDown stops the server only if it was set.
     */
    private CameraServer server;
    /**
     * startServer serves whatever standIn holds at call time, so a test that needs another
     * password replaces standIn before starting the server.
     */
    private StandInCamera standIn;
    /**
     * A copy-on-write list, because the handler adds errors from whichever thread dies while the
     * test thread reads the list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The default handler as it was before recordCrashes replaced it. It stays null in tests that
     * never record crashes, and then nothing is restored.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @Before
    public void setUp() throws Exception {
        // A fresh StandInCamera for each test, with the DID and password that the saved devices
        // use.
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "DP-D2");
        // Settings report that the app may draw overlays before any activity starts.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // The cleanup in the finally block runs even if destroying activities or closing devices
        // throws, so the handler, the server and the p2p layer never leak into the next test.
        try {
            for (ActivityController<ActivityMain> controller : controllers) {
                // Skips activities the test already destroyed itself, such as the first instance
                // in the restart test.
                if (!controller.get().isDestroyed()) {
                    controller.pause().stop().destroy();
                }
            }
            // Devices are closed only after every activity using them is gone.
            DeviceManager.getInstance(context).closeAll();
        } finally {
            // Restores the handler only when recordCrashes replaced it.
            if (crashHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
            if (server != null) {
                server.stop();
            }
            // Runs last, after the server is stopped and the devices are closed.
            PPPP_APIs.PPPP_DeInitialize();
        }
    }

    // ---- features ----

    @Test
    public void firstStartShowsThePrivacyAnnouncementThenTheEmptyListWithAdd() throws Exception {
        // The server is up before launch, so the camera side is reachable from the first frame.
        startServer();
        ActivityMain activity = launch();

        // Consent is not yet stored, so the launch shows the announcement. It is found by its
        // message among the shown dialogs.
        AlertDialog privacy = findAlertDialog(context.getString(R.string.privacy_policy_content));
        assertNotNull("privacy announcement shown", privacy);
        // The positive button agrees. idle then runs the work that the click posted.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(MainApplication.getInstance().isGdprAgreed());
        // The add control is a TextView whose text is main_add.
        TextView add = activity.findViewById(R.id.img_add_device);
        assertEquals(context.getString(R.string.main_add), add.getText().toString());
        // With no saved devices, the viewLoadDb placeholder is present and the list view is
        // absent.
        assertNotNull(activity.findViewById(R.id.viewLoadDb));
        assertNull(activity.findViewById(R.id.lst_cams));

        add.performClick();
        // The wizard is started for a result with request code 5 and is matched by its class name
        // string.
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, wizard.requestCode);
        assertEquals("com.velvalia.wizard.FragmentActivityWizard", wizard.intent.getComponent().getClassName());
    }

    @Test
    public void privacyAnnouncementReturnsAfterAnUpdate() throws Exception {
        startServer();
        MainApplication app = MainApplication.getInstance();
        app.setGdprAgreed(true);
        // versionCode of the installed package. It must be positive so that code - 1 is a valid
        // earlier version.
        int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        assertTrue(code > 0);
        // Consent is stored but the previous version is one below the current one, e.g. current 3
        // and stored 2, which counts as an update.
        app.setPreviousVersionCode(code - 1);
        launch();

        AlertDialog privacy = findAlertDialog(context.getString(R.string.privacy_policy_content));
        assertNotNull("privacy announcement shown again", privacy);
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting stores the current code, so in that example the stored value goes from 2 to 3
        // and the announcement stays away until the next update.
        assertEquals(code, app.getPreviousVersionCode());
    }

    @Test
    public void privacyDetailsShowTheTermsWhichCanBeAgreedAtTheirEnd() throws Exception {
        startServer();
        launch();

        AlertDialog privacy = findAlertDialog(context.getString(R.string.privacy_policy_content));
        // The negative button opens the full terms dialog instead of agreeing.
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        Dialog terms = ShadowDialog.getLatestDialog();
        GdprWebView page = findTermsPage(terms);
        // The terms page loads its bundled asset page.
        assertEquals("file:///android_asset/gdpr_announcement_us_en.htm", shadowOf(page).getLastLoadedUrl());
        View agree = terms.findViewById(R.id.textViewAgree);
        // The agree control stays hidden until the page is scrolled to its end.
        assertEquals(View.GONE, agree.getVisibility());
        page.scrollTo(0, 1);   // to the end (the page has no height here)
        assertEquals(View.VISIBLE, agree.getVisibility());
        agree.performClick();
        // Agreeing both stores consent and closes the terms dialog.
        assertTrue(MainApplication.getInstance().isGdprAgreed());
        assertFalse(terms.isShowing());
    }

    @Test
    public void savedCameraShowsNameStatusColourAndThumbnail() throws Exception {
        startServer();
        acceptPolicy();
        // The device is written to the database before launch, so the start loads it.
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();
        // Index 0 is the only saved device.
        CameraDevice camera = DeviceManager.getDevice(0);

        // Waits for the snapshot too, because the row's thumbnail is taken from it.
        waitFor(() -> camera.getConnectStatus() == CameraDevice.CONN_CONNECTED && camera.getSnapshot() != null);

        // bindRow builds the row from the adapter now, so it shows the device's current state
        // without a layout pass.
        View row = bindRow(activity, 0);
        assertEquals("Porch", ((TextView) row.findViewById(R.id.cam_name1)).getText().toString());
        TextView status = row.findViewById(R.id.cam_status1);
        // startsWith allows text after the connected label.
        assertTrue(status.getText().toString().startsWith(context.getString(R.string.info_connected)));
        assertEquals(context.getColor(R.color.status_connected), status.getCurrentTextColor());
        ImageView thumbnail = row.findViewById(R.id.ivScreenShot);
        // assertSame checks that the thumbnail wraps the very bitmap the camera holds, not a copy.
        assertSame(camera.getSnapshot(), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
        // A connected row offers play in its connect-status text.
        assertEquals(context.getString(R.string.info_Play),
                ((TextView) row.findViewById(R.id.tvConnectStatus)).getText().toString());
    }

    @Test
    public void deleteAsksAndRemovesTheCamera() throws Exception {
        // Each of the remaining tests calls acceptPolicy before launch, so the privacy
        // announcement does not block the screen.
        startServer();
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();

        // The settings control switches the list into the mode that shows each row's delete
        // control.
        activity.findViewById(R.id.img_setting).performClick();
        // The row is bound after the switch, so it shows the delete control.
        View delete = bindRow(activity, 0).findViewById(R.id.linoutDeleteInMain);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();

        // Deleting first asks for confirmation, which is the latest alert dialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.tips_del1), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The device is gone both from memory and from the database, because loadDevices rereads
        // it and returns the count.
        assertEquals(0, DeviceManager.getInstance(context).getDeviceCount());
        assertEquals(0, DeviceManager.getInstance(context).loadDevices(context));
        // With no devices left, the empty placeholder returns.
        assertNotNull(activity.findViewById(R.id.viewLoadDb));
    }

    @Test
    public void dragToReorderIsKeptAfterARestart() throws Exception {
        startServer();
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        DeviceDb.addDevice(context, "Garden", DID_2, PASSWORD);
        // start is used instead of launch because the controller is needed to destroy this
        // instance before the restart.
        ActivityController<ActivityMain> first = start();
        ActivityMain activity = first.get();
        // The list must be laid out so that its rows exist as children to drag and drop on.
        ListView list = layOut(activity);
        DeviceManager manager = DeviceManager.getInstance(context);
        // Porch is first because it was saved first.
        CameraDevice porch = manager.getDevices().get(0);

        // The drag's local state names the dragged row, the device and the list it is moved
        // within.
        Object state = ((ActivityMain) activity).new DragState(list.getChildAt(0), porch, manager.getDevices());
        // A drop event that carries that state, as the system would deliver it.
        DragEvent drop = DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(state).build();
        // the drop on row 1 goes to that row's listener, a DragListener of its position
        // (View.dispatchDragEvent does not reach it under Robolectric)
        assertTrue(activity.new DragListener(1).onDrag(list.getChildAt(1), drop));
        // Dropping row 0 on row 1 puts Garden first.
        assertEquals("Garden", manager.getDevices().get(0).getName());

        // The first instance is destroyed before a new launch, so the new one reads the order from
        // storage.
        first.pause().stop().destroy();
        ActivityMain restarted = launch();

        // The restarted list's adapter holds the saved order, Garden then Porch.
        assertEquals("Garden", ((CameraDevice) ((ListView) restarted.findViewById(R.id.lst_cams))
                .getAdapter().getItem(0)).getName());
        assertEquals("Porch", ((CameraDevice) ((ListView) restarted.findViewById(R.id.lst_cams))
                .getAdapter().getItem(1)).getName());
    }

    @Test
    public void reconnectAllAndPullToRefreshBringOfflineCamerasBack() throws Exception {
        // No server yet, so both cameras fail to connect after launch.
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        DeviceDb.addDevice(context, "Garden", DID_2, PASSWORD);
        ActivityMain activity = launch();
        CameraDevice porch = DeviceManager.getDevice(0);
        CameraDevice garden = DeviceManager.getDevice(1);
        // Offline means failed or counting down to a retry; isOffline accepts either.
        waitFor(() -> isOffline(porch) && isOffline(garden));

        // both well before the cameras' own 10 s retry
        startServer();
        // The reconnect control retries every camera.
        activity.findViewById(R.id.img_reconn).performClick();
        // The 5 s limit is shorter than the cameras' own retry, so a pass shows the button did the
        // work.
        waitFor(() -> porch.getConnectStatus() == CameraDevice.CONN_CONNECTED, 5000);

        // Garden is served only now, so only the refresh can be what connects it.
        server.add(new StandInCamera(DID_2, PASSWORD, "Garden", "DP-D2"));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The refresh listener is read from SwipeRefreshLayout's private field mListener, because
        // the library offers no getter.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        // The refresh handler turns the spinner off before it returns.
        assertFalse(swipe.isRefreshing());
        waitFor(() -> garden.getConnectStatus() == CameraDevice.CONN_CONNECTED, 5000);
    }

    @Test
    public void aP2pLayerFoundUninitialisedIsStartedAgainAndTheSpinnerStops() throws Exception {
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();
        CameraDevice porch = DeviceManager.getDevice(0);
        waitFor(() -> isOffline(porch));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh);
        // The spinner is set on so the test can see that the recovery turns it off.
        swipe.setRefreshing(true);
        // Errors that escape other threads from here on are kept, so the recovery path cannot
        // crash unseen.
        recordCrashes();

        // the next try finds the layer uninitialised (5007): it is set up again, all reconnect
        PPPP_APIs.PPPP_DeInitialize();
        startServer();
        // A single reconnect is enough to hit the uninitialised layer.
        porch.reconnect(false);
        // Both must hold together: the spinner has stopped and the camera is connected again.
        waitFor(() -> !swipe.isRefreshing() && porch.getConnectStatus() == CameraDevice.CONN_CONNECTED);
        // The recorded errors appear in the failure message.
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void optionsMenuListsItsItemsAndSwitchesTheSettings() throws Exception {
        startServer();
        // Biometric hardware is also reported available before launch, so the menu lists the
        // biometric item.
        acceptPolicy();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();
        MainApplication app = MainApplication.getInstance();
        // The hardware-decode and notification settings both start on, so each toggle below must
        // turn them off.
        assertTrue(app.isHwDecodeEnabled());
        assertTrue(app.isGcmNotificationOn());

        // The menu is the popup opened by the info control, read row by row.
        List<String> titles = titles(openMenu(activity));
        assertTrue(titles.contains(context.getString(R.string.menu_title_pin_lock)));
        assertTrue(titles.contains(context.getString(R.string.biometric)));
        assertTrue(titles.contains(context.getString(R.string.optEventNotify)));
        assertTrue(titles.contains(context.getString(R.string.txtVideoHwDecodeEnable)));
        assertTrue(titles.contains(context.getString(R.string.optGDPR)));
        assertTrue(titles.contains(context.getString(R.string.optAbout)));

        // Each setting opens a dialog with one checkbox, and toggleCheckbox taps that checkbox
        // once.
        clickMenuItem(activity, context.getString(R.string.txtVideoHwDecodeEnable), true);
        toggleCheckbox(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(app.isHwDecodeEnabled());

        clickMenuItem(activity, context.getString(R.string.optEventNotify), true);
        toggleCheckbox(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(app.isGcmNotificationOn());

        clickMenuItem(activity, context.getString(R.string.biometric), true);
        toggleCheckbox(ShadowAlertDialog.getLatestAlertDialog());
        // Biometric starts off, so the same toggle turns it on.
        assertTrue(app.isBiometricOn());
    }

    @Test
    public void optionsMenuOpensPinLockAboutCommonSettingsTermsCloudAndAccountPages() throws Exception {
        startServer();
        acceptPolicy();
        // a stored storage account: the start logs it in, which adds "cloud management"
        WebLoginService.reset();
        WebLoginService.getInstance().addAccount("bob", "tulip-9");
        // The account stored under these preference keys matches the one added to WebLoginService,
        // so the start can log in.
        context.getSharedPreferences("sensorcam_store", Context.MODE_PRIVATE).edit()
                .putString("user_name", "bob").putString("user_password", "tulip-9").commit();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();
        // The menu must be opened only after login, because only then does it carry the cloud
        // management item.
        waitFor(() -> SensorCamStore.edit(context).isLoggedIn());

        clickMenuItem(activity, context.getString(R.string.menu_title_pin_lock), true);
        // The PIN lock page is started without a result request.
        assertEquals(ActivityPasscodeLock.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // five taps on the version unlock "Common Settings"
        clickMenuItem(activity, context.getString(R.string.optAbout), true);
        // The About item shows an AboutDialog.
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertNotNull(version);
        // The version line is "V" followed by versionName.
        assertEquals("V" + version, ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.aboutVersion).performClick();
        }
        // The About dialog is closed and the looper is run before the menu is opened again.
        about.dismiss();
        idle();
        // The unlocked item's title is a plain string, not a resource.
        clickMenuItem(activity, "Common Settings", true);
        ShadowActivity.IntentForResult common = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CommonSettingsActivity.class.getName(), common.intent.getComponent().getClassName());
        // Common settings are started for a result with request code 11.
        assertEquals(11, common.requestCode);

        clickMenuItem(activity, context.getString(R.string.optGDPR), true);
        GdprWebView page = findTermsPage(ShadowDialog.getLatestDialog());
        assertEquals("file:///android_asset/gdpr_announcement_us_en.htm", shadowOf(page).getLastLoadedUrl());
        // The back control closes the terms dialog, so the next menu tap reaches the popup.
        ShadowDialog.getLatestDialog().findViewById(R.id.actionBarBtnBack).performClick();
        idle();

        // cloud management (item 6) and the cloud account page (item 10) share one title
        clickMenuItem(activity, context.getString(R.string.txtCloudManagement), false);
        ShadowActivity.IntentForResult cloud = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AdvGuideStorageActivity.class.getName(), cloud.intent.getComponent().getClassName());
        // Cloud management uses request code 12 and the account page uses 13.
        assertEquals(12, cloud.requestCode);
        clickMenuItem(activity, context.getString(R.string.txtCloudManagement), true);
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(JCloudManagerActivity.class.getName(), account.intent.getComponent().getClassName());
        assertEquals(13, account.requestCode);

        // The item with id Menu.FIRST finishes the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pinGateOpensWithTheRightPin() throws Exception {
        startServer();
        acceptPolicy();
        // The stored value begins with the lock flag 1 followed by the PIN 1234, so the lock is
        // on.
        DeviceDb.insertTabPara(context, "11234");
        ActivityMain activity = launch();
        // While the PIN gate is open, the list screen is not built.
        assertNull(activity.findViewById(R.id.img_add_device));

        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.passlock_editTextHide)).setText("1234");
        // The PIN is typed into the hidden field. The looper clock then advances 300 ms to run the
        // check posted after typing.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));

        // The right PIN closes the gate and the list screen appears.
        assertFalse(pin.isShowing());
        assertNotNull(activity.findViewById(R.id.img_add_device));
    }

    @Test
    public void biometricGateOpensTheListOnSuccess() throws Exception {
        startServer();
        acceptPolicy();
        DeviceDb.insertTabPara(context, "11234");
        // With biometrics on, the permission granted and authentication possible, the gate shows a
        // biometric prompt instead of the PIN dialog.
        MainApplication.getInstance().setBiometric(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_BIOMETRIC);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ActivityMain activity = launch();
        // The prompt is up and the list stays hidden until it succeeds.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertNull(activity.findViewById(R.id.img_add_device));

        // A successful prompt opens the list and does not finish the activity.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.img_add_device));
    }

    @Test
    public void pinGateRefusesAWrongPin() throws Exception {
        startServer();
        acceptPolicy();
        DeviceDb.insertTabPara(context, "11234");
        ActivityMain activity = launch();

        Dialog pin = ShadowDialog.getLatestDialog();
        EditText hidden = pin.findViewById(R.id.passlock_editTextHide);
        // 9999 does not match the stored PIN 1234.
        hidden.setText("9999");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // A further idle lets the toast posted by the check appear.
        idle();

        assertTrue(pin.isShowing());
        assertEquals(context.getString(R.string.pin_lock_wrong_pin), ShadowToast.getTextOfLatestToast());
        // A wrong entry clears the field, so the next attempt starts empty.
        assertEquals("", hidden.getText().toString());

        // the flag is not part of the PIN: "1123" (flag and first three digits) is wrong too
        hidden.setText("1123");
        // Same delayed check as before; the gate stays open and the list stays unbuilt.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(pin.isShowing());
        assertNull(activity.findViewById(R.id.img_add_device));
    }

    @Test
    public void cameraOnTheDefaultPasswordPromptsForANewOne() throws Exception {
        // The resource password that counts as the default. It is given to both the camera and the
        // saved device.
        String defaultPassword = context.getString(R.string.device_default_security_psw);
        // standIn is replaced before startServer, so the served camera uses the default password.
        standIn = new StandInCamera(DID, defaultPassword, "Front door", "DP-D2");
        startServer();
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, defaultPassword);
        ActivityMain activity = launch();

        // After connecting, the app starts the password page on its own; the test waits until it
        // is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 7 identifies the password prompt.
        assertEquals(7, prompt.requestCode);

        // the password screen's result changes the camera's password and the saved one
        PasswordSettingActivity screen = Robolectric.buildActivity(PasswordSettingActivity.class, prompt.intent)
                .setup().get();
        ((EditText) screen.findViewById(R.id.passwordSettingOld)).setText(defaultPassword);
        ((EditText) screen.findViewById(R.id.passwordSettingNew)).setText("Kestrel2024");
        ((EditText) screen.findViewById(R.id.passwordSettingConfirm)).setText("Kestrel2024");
        // OK sets the page's result code and intent from the three fields.
        screen.findViewById(R.id.passwordSettingOk).performClick();
        // The result is handed back to ActivityMain under the prompt's intent, as the system would
        // return it.
        shadowOf(activity).receiveResult(prompt.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // Waits until both the camera and the database hold the new password.
        waitFor(() -> "Kestrel2024".equals(standIn.getPassword())
                && "Kestrel2024".equals(DeviceDb.getInstance(context).readDevices().get(0).getPassword()));
        // Reloading from the database shows that the in-memory device got the saved value too.
        DeviceManager.getInstance(context).loadDevices(context);
        assertEquals("Kestrel2024", DeviceManager.getDevice(0).getPassword());
    }

    @Test
    public void remoteModeFromTheSettingsCountsDownThenReconnects() throws Exception {
        startServer();
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        // start is used because pause and resume are needed on this controller.
        ActivityController<ActivityMain> controller = start();
        CameraDevice camera = DeviceManager.getDevice(0);
        waitFor(() -> camera.getConnectStatus() == CameraDevice.CONN_CONNECTED);

        // ActivitySetting's result 10 (request 1) with the remote mode's seconds, then the list resumes
        controller.pause();
        // Result 10 for request 1 carries the device index 0 and a 5 s countdown, and is delivered
        // while the activity is paused.
        controller.get().onActivityResult(1, 10, new Intent().putExtra("P2PDev_index", 0).putExtra("countdown", 5));
        // The camera goes into the countdown state before the list resumes.
        waitFor(() -> camera.getConnectStatus() == CameraDevice.CONN_COUNTDOWN);
        controller.resume();

        // For 2.5 s, half of the 5 s countdown, the status must stay countdown on every check.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            idle();
            assertEquals(CameraDevice.CONN_COUNTDOWN, camera.getConnectStatus());
            Thread.sleep(50);
        }
        // Once the countdown ends the camera reconnects.
        waitFor(() -> camera.getConnectStatus() == CameraDevice.CONN_CONNECTED);
    }

    @Test
    public void importOfACameraDbFillsTheList() throws Exception {
        startServer();
        acceptPolicy();
        // The import file lives in a folder named after the app under the storage root; the folder
        // is created if missing.
        File dir = new File(CameraDevice.getStorageRoot(), context.getString(R.string.app_name));
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File file = new File(dir, "camera.db");
        // Any earlier file is removed so that the schema below is the one that gets read.
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The device table with name, did, password and sort_order columns, holding one row named
        // Imported.
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "did TEXT NOT NULL, password TEXT NOT NULL, sort_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("INSERT INTO device (name, did, password) VALUES (?, ?, ?)", new Object[] {"Imported", DID, PASSWORD});
        db.close();
        ActivityMain activity = launch();

        // Long-pressing the empty placeholder imports the file; performLongClick returns true when
        // the press is handled.
        assertTrue(activity.findViewById(R.id.viewLoadDb).performLongClick());
        idle();

        // The list now exists and shows the imported camera.
        ListView list = activity.findViewById(R.id.lst_cams);
        assertNotNull(list);
        assertEquals("Imported", ((CameraDevice) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void quadWithNoEligibleCameraStartsNothing() throws Exception {
        String defaultPassword = context.getString(R.string.device_default_security_psw);
        startServer();
        acceptPolicy();
        // The only camera keeps the default password, so it is not eligible for the quad view.
        DeviceDb.addDevice(context, "Porch", DID, defaultPassword);
        ActivityMain activity = launch();
        // Its DID is stored into a one-slot mapping, so it counts as selected.
        MainApplication.getInstance().getOrStoreMapping(DID, 1);

        recordCrashes();
        activity.findViewById(R.id.img_quad_view).performClick();
        // Half a second for background work, then the main looper runs what it posted.
        Thread.sleep(500);
        idle();

        // no crash on the empty selection, and no quad pages (the password prompt may be there)
        ShadowActivity.IntentForResult started;
        // Every queued start is drained. The password prompt may be among them, but none may be
        // the quad page.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertFalse(ActivityLiveViewQuad.class.getName().equals(started.intent.getComponent().getClassName()));
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
    }

    @Test
    public void quadWithASelectedCameraStartsTheQuadPages() throws Exception {
        startServer();
        acceptPolicy();
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        ActivityMain activity = launch();
        // The only camera, which has a normal password, is stored in the one-slot mapping.
        MainApplication.getInstance().getOrStoreMapping(DID, 1);

        activity.findViewById(R.id.img_quad_view).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        ShadowActivity.IntentForResult quad = shadowOf(activity).getNextStartedActivityForResult();
        // The quad page is started with request code 2, and for this one camera at position 0 its
        // selectArray extra is "0".
        assertEquals(2, quad.requestCode);
        assertEquals("0", quad.intent.getStringExtra("selectArray"));
    }

    // ---- rules ----

    @Test
    public void quadSlotStoreTogglesIntoTheLowestFreeSlot() {
        MainApplication app = MainApplication.getInstance();
        // With capacity 4, the first DID goes into slot 0 and the second into slot 1.
        assertEquals(0, app.getOrStoreMapping(DID, 4));
        assertEquals(1, app.getOrStoreMapping(DID_2, 4));
        assertEquals(2, app.countMappings(4));
        assertEquals(1, app.indexOfMapping(DID_2, 4));
        // getMappingValue reads back the DID held in a slot.
        assertEquals(DID, app.getMappingValue(0));

        // Storing a DID that is already mapped removes it and returns its slot 0, leaving slot 0
        // empty and one mapping.
        assertEquals(0, app.getOrStoreMapping(DID, 4));
        assertEquals(1, app.countMappings(4));
        assertNull(app.getMappingValue(0));
        // The lowest free slot is now 0, below the occupied slot 1.
        assertEquals(0, app.findFreeSlot(4));

        // Removing returns the freed slot, 1, and a second removal of the same DID returns -1.
        assertEquals(1, app.removeMappingFor(DID_2, 4));
        assertEquals(-1, app.removeMappingFor(DID_2, 4));
        assertEquals(0, app.countMappings(4));

        // With capacity 1, the first DID fills slot 0 and the next gets -1 because no slot is
        // free.
        assertEquals(0, app.getOrStoreMapping(DID, 1));
        assertEquals(-1, app.getOrStoreMapping(DID_2, 1));
    }

    @Test
    public void lockIsOffWithoutTheFlag() throws Exception {
        startServer();
        acceptPolicy();
        // The flag 0 in front of the PIN turns the lock off, so the list shows at once.
        DeviceDb.insertTabPara(context, "01234");
        ActivityMain activity = launch();
        assertNotNull(activity.findViewById(R.id.img_add_device));
    }

    @Test
    public void statusTextColourAndEventTypeTextPerCode() {
        // The static flag is cleared before the text checks, so they run with it off.
        ActivityMain.m_bNeedConnFailChk = false;
        // Codes 5001 to 5004 each have their own text, and 5005 and 5006 share the session-closed
        // text.
        assertEquals(context.getString(R.string.info_connecting), ActivityMain.getStatusText(context, 5001));
        assertEquals(context.getString(R.string.tips_no_network), ActivityMain.getStatusText(context, 5002));
        assertEquals(context.getString(R.string.info_connect_wrong_did), ActivityMain.getStatusText(context, 5003));
        assertEquals(context.getString(R.string.info_connect_wrong_pwd), ActivityMain.getStatusText(context, 5004));
        assertEquals(context.getString(R.string.info_session_closed), ActivityMain.getStatusText(context, 5005));
        assertEquals(context.getString(R.string.info_session_closed), ActivityMain.getStatusText(context, 5006));
        // 5099 reads as connected.
        assertEquals(context.getString(R.string.info_connected), ActivityMain.getStatusText(context, 5099));

        int connected = context.getColor(R.color.status_connected);
        int disconnected = context.getColor(R.color.status_disconnected);
        int plain = context.getColor(R.color.status_text);
        // 5099 is coloured connected, 5003 to 5006 disconnected, and 5001 and 5008 take the plain
        // status colour.
        assertEquals(connected, ActivityMain.getStatusColor(context, 5099));
        for (int code = 5003; code <= 5006; code++) {
            assertEquals(disconnected, ActivityMain.getStatusColor(context, code));
        }
        assertEquals(plain, ActivityMain.getStatusColor(context, 5001));
        assertEquals(plain, ActivityMain.getStatusColor(context, 5008));
        // The three colours differ, so the equality checks above cannot pass by accident.
        assertTrue(connected != disconnected && disconnected != plain && plain != connected);

        // Event type 1 is motion detection and 5 is an SD fault; type 9 has no text and gives the
        // empty string.
        assertEquals(context.getString(R.string.evttype_motion_detection), ActivityMain.getEventTypeText(context, (byte) 1));
        assertEquals(context.getString(R.string.evttype_sd_fault), ActivityMain.getEventTypeText(context, (byte) 5));
        assertEquals("", ActivityMain.getEventTypeText(context, (byte) 9));
    }

    // ---- helpers ----

    /** Starts the stand-in camera's server on the app's port. */
    private void startServer() throws Exception {
        // serveOn binds the port named in the app's pppp init parameters and serves standIn there.
        server = TestCameras.serveOn(32100, standIn);
    }

    /** From here on, what no thread catches is kept in crashes (the handler before is put back at the end). */
    private void recordCrashes() {
        // The current handler is saved before it is replaced, so tearDown can restore it.
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Every uncaught error, from any thread, is added to crashes instead of ending the
        // process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
    }

    /** The privacy announcement was accepted for this version. */
    private void acceptPolicy() throws Exception {
        MainApplication app = MainApplication.getInstance();
        app.setGdprAgreed(true);
        // The previous version equal to the current one means no update, so the announcement is
        // not shown again.
        app.setPreviousVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }

    /** Starts ActivityMain as the launcher does: create, start, resume, visible. */
    private ActivityController<ActivityMain> start() {
        // A MAIN intent in the LAUNCHER category, aimed at ActivityMain by class name.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, ActivityMain.class.getName());
        // setup runs create, start, post-create, resume and visible in order.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
        // Recorded so that tearDown destroys it even if the test fails.
        controllers.add(controller);
        // Runs what the start posted, so views and dialogs exist on return.
        idle();
        return controller;
    }

    private ActivityMain launch() {
        // For tests that need only the activity; the controller is still recorded by start.
        return start().get();
    }

    private static void idle() {
        // Runs every task due now on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The default limit of 20 s covers connection attempts made on other threads.
        waitFor(condition, 20000);
    }

    private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time; e.g. millis 5000 allows about 100 rounds of 50 ms.
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The looper runs before each check, so callbacks posted by other threads can update
            // the state being tested.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The check runs once more after the deadline is passed before the wait fails.
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            // The sleep gives the background threads time between rounds.
            Thread.sleep(50);
        }
    }

    private static boolean isOffline(CameraDevice camera) {
        // A failed camera and a camera waiting to retry both count as offline.
        return camera.getConnectStatus() == CameraDevice.CONN_FAILED
                || camera.getConnectStatus() == CameraDevice.CONN_COUNTDOWN;
    }

    /** The row of the list at position, bound now. */
    private static View bindRow(ActivityMain activity, int position) {
        ListView list = activity.findViewById(R.id.lst_cams);
        // A null convertView makes the adapter inflate a new row, bound to the item at this
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    /** The list laid out, so its rows are its children. */
    private static ListView layOut(ActivityMain activity) {
        ListView list = activity.findViewById(R.id.lst_cams);
        // An exact 1080 by 1920 measure and layout make the ListView create its visible rows as
        // children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static AlertDialog findAlertDialog(String message) {
        // Only showing AlertDialogs whose message text equals the one given are returned;
        // String.valueOf turns a null message into "null", so it matches nothing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static GdprWebView findTermsPage(Dialog terms) {
        LinearLayout policy = terms.findViewById(R.id.policyView);
        // The terms page is the first child of the policy container.
        return (GdprWebView) policy.getChildAt(0);
    }

    /** Opens the popup menu with the info button; returns its rows' container. */
    private ViewGroup openMenu(ActivityMain activity) {
        // The info control opens a PopupWindow, which is taken as the latest one shown by the
        // application.
        activity.findViewById(R.id.img_info).performClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The rows sit in the option list container of the popup's content.
        return popup.getContentView().findViewById(R.id.option_menu_list);
    }

    private static List<String> titles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Each row's title is read from its title TextView.
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.option_menu_title)).getText().toString());
        }
        return titles;
    }

    /** Opens the menu and taps the last (or first) row with this title. */
    private void clickMenuItem(ActivityMain activity, String title, boolean last) {
        ViewGroup rows = openMenu(activity);
        View target = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // With last true, every match overwrites target, so the last one wins; with last
            // false, target is set only while it is still null, so the first one wins.
            if (title.equals(((TextView) row.findViewById(R.id.option_menu_title)).getText().toString())
                    && (last || target == null)) {
                target = row;
            }
        }
        // Fails with the title if no row matched.
        assertNotNull("menu item " + title, target);
        target.performClick();
        idle();
    }

    /** Taps the one checkbox row of a checkbox dialog. */
    private static void toggleCheckbox(AlertDialog dialog) {
        ListView items = dialog.getListView();
        // Clicks position 0 on a freshly made row view, which toggles the checkbox.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        // The dialog is closed by hand, and the looper runs so the next menu opens cleanly.
        dialog.dismiss();
        idle();
    }
}
