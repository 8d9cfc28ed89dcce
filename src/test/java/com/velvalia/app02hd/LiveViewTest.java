package com.velvalia.app02hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.view.QuadViewPager;
import com.app.view.TouchedView;
import com.atomslabs.sighthd.R;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * The live view features through the activities, against in-process stand-in cameras: the
 * single live view, the quad pages and their cell controls.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    private static final String PASSWORD = "live-pass-1";
    /** Models by capability (app.device.model): PTZ + intercom + recording; snapshot + recording; door locks; light; flash light. */
    private static final String PTZ = "RVDP-OAS";
    private static final String SNAPSHOT = "LC-RAS";
    private static final String DOOR = "DP-D2";
    private static final String LIGHT = "LC-RCM";
    private static final String FLASH = "DC-X1L";

    /**
     * The Robolectric application, used for resources, the content resolver and the device
     * database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for each test in startServer and stopped in stopServer.
     */
    private CameraServer server;
    private DeviceManager manager;
    private final List<StandInCamera> standIns = new ArrayList<>();
    /**
     * Every controller a test builds goes in here so stopServer can pause, stop and destroy it.
     * Tests that close one themselves remove it first.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The port of R.string.pppp_init_params, which ActivityMain initializes with.
        server = TestCameras.serveOn(32100);
        manager = DeviceManager.getInstance(context);
        // The manager must be initialized on the main looper with the same parameters the app
        // uses, and init must return 0 before any camera can connect.
        assertEquals(0, manager.init(new Handler(Looper.getMainLooper()), context.getString(R.string.pppp_init_params)));
        // Software decoding: the frames come to the TouchedViews as Bitmaps.
        MainApplication.getInstance().setHwDecodeEnabled(false);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : controllers) {
            // Activities go first, so their cells let go of the cameras before the connections
            // close.
            c.pause().stop().destroy();
        }
        manager.closeAll();
        server.stop();
        // De-initializing the P2P library lets the next test's init start from scratch.
        PPPP_APIs.PPPP_DeInitialize();
    }

    /** Saved, connected cameras of these models (DIDs LIVE-00000i-CAM), each known by its model. */
    private List<CameraDevice> cameras(String... models) {
        // All cameras are connected first and waited on afterwards, so their connections progress
        // together instead of one after another.
        addCameras(models);
        manager.loadDevices(context);
        List<CameraDevice> list = new ArrayList<>(manager.getDevices());
        for (CameraDevice camera : list) {
            camera.connect(0);
        }
        for (CameraDevice camera : list) {
            // A non-empty model name means the camera's info has arrived, which the
            // capability-dependent controls need.
            waitFor("model of " + camera.getDid(), () -> !camera.getInfo().getModelName().isEmpty());
        }
        return list;
    }

    /** Stand-in cameras of these models, saved (DIDs LIVE-00000i-CAM), not yet loaded or connected. */
    private void addCameras(String... models) {
        for (int i = 0; i < models.length; i++) {
            // The index makes the DID: i = 2 gives LIVE-000002-CAM, named "Camera 2".
            StandInCamera standIn = new StandInCamera("LIVE-00000" + i + "-CAM", PASSWORD, "Camera " + i, models[i]);
            standIns.add(standIn);
            server.add(standIn);
            DeviceDb.addDevice(context, "Camera " + i, standIn.getDid(), PASSWORD);
        }
    }

    private ActivityLiveViewQuad openQuad(String selectArray) {
        // Cells on a page are separated by ';' and pages by ',': "0;1;2;3,4" puts cameras 0 to 3
        // on page 0 and camera 4 on page 1.
        return openQuad(new Intent(context, ActivityLiveViewQuad.class).putExtra("selectArray", selectArray));
    }

    private ActivityLiveViewQuad openQuad(Intent intent) {
        ActivityController<ActivityLiveViewQuad> c = Robolectric.buildActivity(ActivityLiveViewQuad.class, intent).setup();
        controllers.add(c);
        // Idling runs the tasks posted during setup, so pages and cells exist when the caller
        // looks them up.
        idle();
        return c.get();
    }

    /** ActivityMain as the launcher starts it, the privacy announcement already accepted. */
    private ActivityMain launchMain() {
        MainApplication app = MainApplication.getInstance();
        // The announcement is marked as accepted and the stored previous version is set to the
        // installed one before ActivityMain starts.
        app.setGdprAgreed(true);
        try {
            app.setPreviousVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        // Overlay permission is granted so ActivityMain can start as it would on a device.
        ShadowSettings.setCanDrawOverlays(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, ActivityMain.class.getName());
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class, launcher).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    /** Row `position` of the main list, bound now. */
    private static View row(ActivityMain main, int position) {
        ListView list = main.findViewById(R.id.lst_cams);
        // Passing no convertView makes the adapter build a fresh row bound to the current data. It
        // is not the row on screen, but its click listeners act the same.
        return list.getAdapter().getView(position, null, list);
    }

    /** The intent the activity started for a result (waiting for it). */
    private static Intent startedBy(ActivityMain main) {
        // peek leaves the intent queued, and the get below consumes it.
        waitFor("an activity started", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private static LiveViewFragment page(ActivityLiveViewQuad quad, int i) {
        for (Fragment f : quad.getSupportFragmentManager().getFragments()) {
            // Pages are told apart by their "pages" argument, not by their position in the
            // fragment manager.
            if (f instanceof LiveViewFragment && f.getArguments().getInt("pages") == i) {
                return (LiveViewFragment) f;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no page " + i);
        return null;
    }

    private static View cell(LiveViewFragment page, int n) {
        // n runs from 0 to 3, mapping to cells 1 to 4.
        int[] ids = {R.id.liveViewCell1, R.id.liveViewCell2, R.id.liveViewCell3, R.id.liveViewCell4};
        return page.getView().findViewById(ids[n]);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap, not a long press or drag.
        // Idling afterwards runs the click work the touch posted.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    /** Zooms cell 0 of page 0 (the tapped cell gets its controller) and returns the cell. */
    private View zoomFirstCell(ActivityLiveViewQuad quad) {
        View cell = cell(page(quad, 0), 0);
        TouchedView video = cell.findViewById(R.id.liveCellTochvLiveView);
        tap(video);
        // When cell 1 of the page is GONE, the tap has zoomed cell 0.
        assertEquals(View.GONE, cell(page(quad, 0), 1).getVisibility());
        return cell;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // The condition is tried before any waiting, so one that already holds returns at once.
        // Otherwise the test fails after ten seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Each round moves the looper's clock 100 ms to run delayed UI work, then sleeps 20 ms
            // so the network threads can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void waitForToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Only the latest toast is compared, so a matching toast that a later one replaced is
        // missed.
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void thumbnailOnTheMainListStartsTheSingleLiveViewWithFrames() {
        addCameras(SNAPSHOT);
        ActivityMain main = launchMain();
        // The thumbnail opens the live view only once the camera reports ready, so the test waits
        // for that before clicking.
        waitFor("connected", () -> DeviceManager.getDevice(0).isReadyForLiveView());
        row(main, 0).findViewById(R.id.ivScreenShot).performClick();
        Intent started = startedBy(main);
        assertEquals(ActivityLiveView.class.getName(), started.getComponent().getClassName());

        ActivityController<ActivityLiveView> c = Robolectric.buildActivity(ActivityLiveView.class, started).setup();
        controllers.add(c);
        TouchedView video = c.get().findViewById(R.id.liveViewTouch);
        waitFor("a frame", () -> video.getLastFrame() != null);
        assertEquals(320, video.getLastFrame().getWidth());
        TextView resolution = c.get().findViewById(R.id.liveViewResolution);
        waitFor("resolution", () -> "320X180".contentEquals(resolution.getText()));
    }

    @Test
    public void aClosedQuadCellTakesNoFramesOfTheLaterSingleLiveView() {
        CameraDevice camera = cameras(SNAPSHOT).get(0);
        TouchedView cellVideo = cell(page(openQuad("0"), 0), 0).findViewById(R.id.liveCellTochvLiveView);
        waitFor("a frame in the cell", () -> cellVideo.getLastFrame() != null);
        // Cell controller 0 is the quad's. Destroying it here and removing it from the list stops
        // stopServer from destroying it a second time.
        controllers.remove(0).pause().stop().destroy();
        idle();
        // The cell's last frame is kept to compare by identity later.
        Bitmap last = cellVideo.getLastFrame();

        manager.setCurrentDevice(camera);
        ActivityController<ActivityLiveView> c = Robolectric.buildActivity(ActivityLiveView.class).setup();
        controllers.add(c);
        TouchedView video = c.get().findViewById(R.id.liveViewTouch);
        waitFor("a frame in the live view", () -> video.getLastFrame() != null);
        // Identity, not equality: any frame the closed cell took from the new stream would have
        // replaced this bitmap.
        assertSame(last, cellVideo.getLastFrame());
    }

    @Test
    public void camerasPickedByBadgeOpenQuadPagesThatPageLeftAndRight() {
        cameras(SNAPSHOT, SNAPSHOT, SNAPSHOT, SNAPSHOT, SNAPSHOT);
        ActivityMain main = launchMain();
        // After img_setting, each row's img_segment click numbers the row in pick order, so the
        // fifth pick shows "5".
        main.findViewById(R.id.img_setting).performClick();
        for (int i = 0; i < 5; i++) {
            row(main, i).findViewById(R.id.img_segment).performClick();
        }
        assertEquals("5", ((TextView) row(main, 4).findViewById(R.id.img_segment)).getText().toString());
        main.findViewById(R.id.img_quad_view).performClick();
        Intent started = startedBy(main);
        // Five picks fill page 0 with four cameras and spill the fifth onto page 1.
        assertEquals("0;1;2;3,4", started.getStringExtra("selectArray"));

        ActivityLiveViewQuad quad = openQuad(started);
        QuadViewPager pager = quad.findViewById(R.id.vp_liveview);
        assertEquals(2, pager.getAdapter().getCount());
        // On the first of two pages only the right slide button shows.
        assertEquals(View.VISIBLE, quad.findViewById(R.id.btn_slide_right).getVisibility());
        assertEquals(View.GONE, quad.findViewById(R.id.btn_slide_left).getVisibility());
        assertEquals("1", ((TextView) page(quad, 0).getView().findViewById(R.id.tv_index1)).getText().toString());

        quad.findViewById(R.id.btn_slide_right).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        // Page 1's first label counts on from page 0, so it reads "5", not "1".
        assertEquals("5", ((TextView) page(quad, 1).getView().findViewById(R.id.tv_index1)).getText().toString());

        quad.findViewById(R.id.btn_slide_left).performClick();
        idle();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void tapZoomsACellAndTapAgainShowsAllFour() {
        cameras(SNAPSHOT, SNAPSHOT);
        ActivityLiveViewQuad quad = openQuad("0;1");
        LiveViewFragment page = page(quad, 0);
        TouchedView video = cell(page, 0).findViewById(R.id.liveCellTochvLiveView);
        waitFor("frames in cell 1", () -> video.getLastFrame() != null);

        tap(video);
        assertEquals(View.VISIBLE, cell(page, 0).getVisibility());
        for (int i = 1; i < 4; i++) {
            assertEquals(View.GONE, cell(page, i).getVisibility());
        }
        // The zoomed view also hides the quad image.
        assertEquals(View.GONE, page.getView().findViewById(R.id.liveview_img_quad).getVisibility());

        tap(video);
        for (int i = 0; i < 4; i++) {
            assertEquals(View.VISIBLE, cell(page, i).getVisibility());
        }
        // The cells paused while zoomed play again.
        int frames = standIns.get(1).getFrameCount();
        waitFor("frames of camera 2 again", () -> standIns.get(1).getFrameCount() > frames + 2);
    }

    @Test
    public void snapshotIsSavedAsAPicture() {
        cameras(SNAPSHOT);
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);
        TouchedView video = cell.findViewById(R.id.liveCellTochvLiveView);
        waitFor("a frame", () -> video.getLastFrame() != null);

        cell.findViewById(R.id.txvSnapshot).performClick();
        // The toast marks the end of the save, after which the MediaStore insert can be read from
        // the shadow resolver.
        waitForToast(R.string.tips_snapshot1);
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        ContentValues saved = resolver.getInsertStatements().get(0).getContentValues();
        // The name is "IMG_", eight digits, '_', six digits and ".jpg".
        assertTrue(saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("IMG_\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void soundButtonStartsAndStopsTheAudio() {
        cameras(SNAPSHOT);
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);
        TextView sound = cell.findViewById(R.id.btnSound);

        sound.performClick();
        waitFor("audio on", () -> standIns.get(0).getAudioListenerCount() == 1);
        // The label shows the next action: "mute" while audio plays.
        assertEquals(context.getString(R.string.mute), sound.getText().toString());
        sound.performClick();
        waitFor("audio off", () -> standIns.get(0).getAudioListenerCount() == 0);
        assertEquals(context.getString(R.string.unmute), sound.getText().toString());
    }

    @Test
    public void recordButtonStartsSdRecordingAndShowsTheIcon() {
        cameras(SNAPSHOT);
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);

        cell.findViewById(R.id.txvRec).performClick();
        waitFor("recording", () -> standIns.get(0).sdState() == 1);
        View icon = cell.findViewById(R.id.liveCellRecordingNow);
        waitFor("recording icon", () -> icon.getVisibility() == View.VISIBLE);

        cell.findViewById(R.id.txvRec).performClick();
        // The second click does not stop recording: the test expects the SD-recording tip toast.
        waitForToast(R.string.tips_sdcard_recording);
    }

    @Test
    public void ptzPresetIsSavedAndGoneToAndCalibrationRuns() {
        CameraDevice camera = cameras(PTZ).get(0);
        StandInCamera standIn = standIns.get(0);
        // Gives the camera a sensor, so a preset point can be saved against it.
        standIn.addSensor(16, "Door");
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);
        // The pan/tilt mark appears only for a camera whose model has PTZ.
        waitFor("pan/tilt mark", () -> cell.findViewById(R.id.pt_linear_layout).getVisibility() == View.VISIBLE);

        camera.move(3, 6);
        // The preset is saved from where the camera is, so the move must finish before Record
        // Point 1 is tapped.
        waitFor("moved", () -> standIn.getPosition()[0] == 6);
        ptzDialog(cell).findViewById(R.id.btnRecordPoint1).performClick();
        assertTrue(standIn.getSensors().get(0).panPointSaved());

        camera.move(4, 10);
        waitFor("moved back", () -> standIn.getPosition()[0] == -4);
        ptzDialog(cell).findViewById(R.id.ptzLlGoToPoint1).performClick();
        assertEquals(6, standIn.getPosition()[0]);

        ptzDialog(cell).findViewById(R.id.btnCalibration).performClick();
        assertEquals(1, standIn.getCalibrationCount());
        // Calibration runs once and returns the position to 0.
        assertEquals(0, standIn.getPosition()[0]);

        // Reopened, the quad view shows the point as saved (from the camera's 181 list).
        LiveViewFragment closed = page(quad, 0);
        // The quad's controller is the last one added. It is removed here so stopServer does not
        // destroy it twice.
        ActivityController<?> first = controllers.remove(controllers.size() - 1);
        first.pause().stop().destroy();
        // A sensor list that comes after the closed page let go of its cells is dropped.
        closed.postMessage(181, camera, new byte[4]);
        idle();
        View reopened = zoomFirstCell(openQuad("0"));
        // A click listener on Go To Point 1 marks the point as saved on the reopened cell.
        assertTrue(ptzDialog(reopened).findViewById(R.id.ptzLlGoToPoint1).hasOnClickListeners());
    }

    /** Taps the cell's PTZ button until its dialog opens (once the sensor list has come). */
    private static Dialog ptzDialog(View cell) {
        // Clears older dialogs so one from an earlier tap is not taken for this one.
        ShadowDialog.reset();
        View ptz = cell.findViewById(R.id.txvPTZ);
        waitFor("PTZ dialog", () -> {
            // Clicking inside the polled condition retries the PTZ button until the sensor list
            // has arrived and the dialog opens.
            ptz.performClick();
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void intercomTalksWhileHeldAndIsBusyWhenTaken() {
        cameras(PTZ);
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);
        View talk = cell.findViewById(R.id.txvIntercomm);
        long t = SystemClock.uptimeMillis();

        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Pressing takes the talk channel at once, before any looper idling. Releasing frees it
        // asynchronously, hence the wait.
        assertTrue(standIns.get(0).isTalkTaken());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.liveCellUsingIntercom).getVisibility());
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor("talk released", () -> !standIns.get(0).isTalkTaken());

        // A second, separate session on the same camera, not one of the manager's loaded devices.
        CameraDevice other = CameraDevice.create(context, standIns.get(0).getDid());
        other.setPassword(PASSWORD);
        other.connect(0);
        waitFor("second session", other::isAuthorized);
        // The second session takes the talk channel first, so the cell's next press must get the
        // busy toast.
        assertEquals(0, other.startTalk());
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitForToast(R.string.toast_systembusy);
        other.disconnect();
    }

    @Test
    public void lightAndFlashLightSwitch() {
        cameras(LIGHT, FLASH);
        ActivityLiveViewQuad quad = openQuad("0;1");
        View lightCell = zoomFirstCell(quad);
        TextView light = lightCell.findViewById(R.id.txvLight);
        light.performClick();
        // The light switches at once on click, and the label shows the new state.
        assertTrue(standIns.get(0).isLightOn());
        assertEquals(context.getString(R.string.light_on), light.getText().toString());

        View flashCell = cell(page(quad, 0), 1);
        TextView flash = flashCell.findViewById(R.id.txvLight);
        // The flash light button works once the camera's flash status (193) has come.
        waitFor("flash status", flash::hasOnClickListeners);
        flash.performClick();
        assertTrue(standIns.get(1).isFlashLightOn());
    }

    @Test
    public void doorLockShowsGrantedAndRejected() {
        cameras(DOOR);
        // One door lock is set up: the test expects lock 1 to be granted and lock 2 rejected.
        standIns.get(0).setDoorLocks(1);
        ActivityLiveViewQuad quad = openQuad("0");
        View cell = zoomFirstCell(quad);

        cell.findViewById(R.id.txvDoorLock1).performClick();
        // Door lock actions ask first, and only the positive button sends the command.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.toast_rvdp_door_lock_action_granted);
        assertEquals(1, standIns.get(0).getDoorLockOpenCount(1));

        cell.findViewById(R.id.txvDoorLock2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.toast_rvdp_door_lock_action_rejected);
    }

    @Test
    public void cellInfoLineShowsConnectionSessionsQualityAndResolution() {
        cameras(SNAPSHOT);
        ActivityLiveViewQuad quad = openQuad("0");
        TextView info = cell(page(quad, 0), 0).findViewById(R.id.liveCellSessionInfo);
        String direct = context.getString(R.string.Direct_Connection);
        String relay = context.getString(R.string.Relay_Connection);
        waitFor("info line", () -> info.getText().toString().matches(
                "(" + direct + "|" + relay + "), N=1, .+"));
        TextView resolution = cell(page(quad, 0), 0).findViewById(R.id.liveCellResolution);
        waitFor("resolution", () -> "320X180".contentEquals(resolution.getText()));

        // a quad opened again shows it from its own stream
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        ActivityLiveViewQuad again = openQuad("0");
        TextView resolutionAgain = cell(page(again, 0), 0).findViewById(R.id.liveCellResolution);
        waitFor("resolution again", () -> "320X180".contentEquals(resolutionAgain.getText()));
    }

    @Test
    public void aFullCameraAsksToCloseTheView() {
        cameras(SNAPSHOT);
        // A camera allowing no sessions turns the quad's connection away, and the quad then shows
        // an alert dialog.
        standIns.get(0).setMaxSessions(0);
        openQuad("0");
        waitFor("connection full", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }
}
