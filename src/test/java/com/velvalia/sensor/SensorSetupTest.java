/*
 * Exercises sensor setup end to end under Robolectric against a StandInCamera served by
 * TestCameras. startCamera starts the server and points DeviceManager at its port; open() saves
 * and connects the camera, clicks the sensors entry in ActivityAdvancedSetting, and builds
 * FragmentActivitySensorSetup from the intent that click fired. Camera replies arrive outside the
 * main looper, so tests poll with waitFor and compare what the pages in sensorSetupContainer show
 * with the sensors the StandInCamera records. stopCamera destroys both activities, closes the
 * manager's connections, stops the server and then calls PPPP_APIs.PPPP_DeInitialize, so the next
 * test starts without open sessions.
 */
package com.velvalia.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.app02hd.ActivityAdvancedSetting;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.net.packet.SensorListParser;
import device.sensor.model.SensorInfo;
import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * Sensor setup through its host, started from the camera's advanced settings, against an
 * in-process stand-in camera: the list, adding (type, name, pairing, repair), editing (rename,
 * siren / power switch link, pan point) and deleting; and the 181 list format.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSetupTest {
    /**
     * Must match both the StandInCamera and the DeviceDb entry made in open(), or the connection
     * does not authorize.
     */
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;
    private ActivityController<ActivityAdvancedSetting> advanced;
    private ActivityController<FragmentActivitySensorSetup> controller;
    private FragmentActivitySensorSetup activity;

    @Before
    public void startCamera() throws Exception {
        // OV788 is a pan/tilt model: the edit page offers the pan point
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "OV788");
        // The camera reports five sensor types; open() waits until the device info holds exactly
        // five.
        standIn.setSensorTypes(16, 17, 22, 37, 38);
        // Delay in ms before the camera completes a pairing; pairingThatTimesOutOffersRepair sets
        // it to -1.
        standIn.setPairingDelayMs(100);
        server = TestCameras.serve(standIn);
        manager = DeviceManager.getInstance(context);
        // init returns 0 on success; the handler is on the main looper, so manager callbacks run
        // only when a test idles that looper.
        assertEquals(0, manager.init(new Handler(Looper.getMainLooper()), "localhost:" + server.getPort()));
    }

    @After
    public void stopCamera() {
        // The sensor host is torn down before the advanced settings that started it. Both stay
        // null in tests that never call open(), such as the parser test.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (advanced != null) {
            advanced.pause().stop().destroy();
        }
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    @Test
    public void listShowsTheCamerasSensors() throws Exception {
        standIn.addSensor(16, "Back door");
        standIn.addSensor(17, "Hall");
        open();

        // The list fills only after the camera answers, so the count is polled first.
        waitFor(() -> names().size() == 2);
        assertEquals(List.of("Back door", "Hall"), names());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSensorList).getVisibility());

        // a row hidden for a disabled sensor shows again when the list reuses it for an enabled one
        ListView list = activity.findViewById(R.id.list_sensor);
        ((SensorInfo) list.getAdapter().getItem(0)).enabled = 0;
        // A null convertView makes a fresh row, hidden because the sensor is disabled. Passing
        // that row back for enabled row 1 requires the adapter to set visibility again on every
        // bind.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).getVisibility());
    }

    @Test
    public void addSensorPicksTypeNamesAndPairsIt() throws Exception {
        open();
        click(R.id.ivAddSensor);
        waitFor(() -> page() instanceof SensorSelectFragment);
        // the camera pairs PIR sensors, not smoke detectors
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensor_list_motion).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sensor_list_smoke).getVisibility());

        click(R.id.setup_select_gate_pir);
        waitFor(() -> page() instanceof SensorSetupNameFragment);
        EditText name = activity.findViewById(R.id.sensorSetupEditName);
        assertEquals(context.getString(R.string.sensor_type_pir), name.getText().toString());
        // The second text is longer than the field accepts; the field keeps "Garden" whole rather
        // than a shortened copy of the new text.
        name.setText("Garden");
        name.setText("A name far too long for it");
        assertEquals("Garden", name.getText().toString());

        // A longer delay keeps the pairing page up long enough for waitFor to see it before the
        // list returns.
        standIn.setPairingDelayMs(1500);
        click(R.id.sensorSetupNext);
        waitFor(() -> page() instanceof SensorPairingFragment);
        waitFor(() -> page() instanceof SensorListFragment && names().contains("Garden"));
        assertEquals(1, standIn.getSensors().size());
        // Choosing the PIR tile stores type 17 on the camera, under the name typed on the name
        // page.
        assertEquals(17, standIn.getSensors().get(0).type);
        assertEquals("Garden", standIn.getSensors().get(0).name);
    }

    @Test
    public void pairingThatTimesOutOffersRepair() throws Exception {
        standIn.setPairingDelayMs(-1);
        open();
        click(R.id.ivAddSensor);
        waitFor(() -> page() instanceof SensorSelectFragment);
        click(R.id.setup_select_gate_maglock);
        waitFor(() -> page() instanceof SensorSetupNameFragment);
        click(R.id.sensorSetupNext);
        waitFor(() -> page() instanceof SensorPairingFragment);

        // idleFor moves the looper's clock 10 s ahead; the progress counter then reads 8 or 9,
        // allowing one tick of slack.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int counted = Integer.parseInt(((TextView) activity.findViewById(R.id.tv_pairring_progress)).getText().toString());
        assertTrue("counted " + counted, counted >= 8 && counted <= 9);
        // At 33 s in total the pairing page has given up, so it shows the repair button and the
        // not-complete status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(23));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivPairingRepair).getVisibility());
        assertEquals(context.getString(R.string.pairringNotComplete),
                ((TextView) activity.findViewById(R.id.pairingStatus)).getText().toString());

        // The repair retries with a normal delay. The new sensor takes its type's default name,
        // since no name was typed.
        standIn.setPairingDelayMs(100);
        click(R.id.ivPairingRepair);
        waitFor(() -> names().contains(context.getString(R.string.sensor_type_magnetic)));
        assertEquals(1, standIn.getSensors().size());
    }

    @Test
    public void editRenamesAndLinksTheSiren() throws Exception {
        standIn.addSensor(16, "Back door");
        // addSensor returns the new sensor's id, which the saved link must hold.
        int siren = standIn.addSensor(37, "Siren");
        standIn.addSensor(38, "Lamp");
        open();
        editRow(0);
        CheckBox sirenCheck = activity.findViewById(R.id.sensorEditChkSiren);
        assertEquals(View.VISIBLE, sirenCheck.getVisibility());

        ((EditText) activity.findViewById(R.id.sensorEditName)).setText("Patio door");
        sirenCheck.setChecked(true);
        click(R.id.sensorEditSave);

        waitFor(() -> page() instanceof SensorListFragment && names().contains("Patio door"));
        StandInCamera.Sensor sensor = standIn.getSensors().get(0);
        assertEquals("Patio door", sensor.name);
        // Checking the siren box stores the siren's id as the edited sensor's link.
        assertEquals(siren, sensor.linkedSensorId);
    }

    @Test
    public void linkBoxesExcludeEachOtherAndShowOnlyForLinkableSensors() throws Exception {
        standIn.addSensor(17, "Hall");
        standIn.addSensor(37, "Siren");
        int lamp = standIn.addSensor(38, "Lamp");
        open();
        editRow(0);
        // a siren or power switch is not linked to another one
        ((CheckBox) activity.findViewById(R.id.sensorEditChkSiren)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.sensorEditChkPowerSwitch)).setChecked(true);
        // Checking the power switch unchecks the siren, so the box set last wins.
        assertFalse(((CheckBox) activity.findViewById(R.id.sensorEditChkSiren)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.sensorEditChkPowerSwitch)).isChecked());
        click(R.id.sensorEditSave);

        // Only the power switch remains checked, so the lamp's id is saved as the link.
        waitFor(() -> standIn.getSensors().get(0).linkedSensorId == lamp);
        waitFor(() -> page() instanceof SensorListFragment);
        // Row 2 is the lamp, type 38; the siren box is hidden for it.
        editRow(2);
        assertEquals(View.GONE, activity.findViewById(R.id.sensorEditChkSiren).getVisibility());
    }

    @Test
    public void editStoresThePanPoint() throws Exception {
        standIn.addSensor(16, "Back door");
        open();
        editRow(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sensorEditCameraPanControl).getVisibility());

        click(R.id.sensorEditCameraPanControl);

        // The camera records the pan point, a confirming toast follows, and the static
        // currentSensor then reads as saved.
        waitFor(() -> standIn.getSensors().get(0).panPointSaved());
        waitFor(() -> context.getString(R.string.sensor_pan_point_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(FragmentActivitySensorSetup.currentSensor.isSaved());
    }

    @Test
    public void deleteRemovesTheSensor() throws Exception {
        standIn.addSensor(16, "Back door");
        standIn.addSensor(17, "Hall");
        open();
        editRow(0);

        click(R.id.sensorEditDelete);

        waitFor(() -> page() instanceof SensorListFragment && names().equals(List.of("Hall")));
        assertEquals(1, standIn.getSensors().size());
        assertEquals("Hall", standIn.getSensors().get(0).name);
    }

    @Test
    public void parserReadsWholeRecordsOnly() {
        SensorListParser parser = new SensorListParser();
        assertTrue(parser.parse(null).isEmpty());
        // A buffer shorter than the 4-byte header gives an empty list, as null does, rather than
        // throwing.
        assertTrue(parser.parse(new byte[3]).isEmpty());

        // Four header bytes, one whole record and a second record one byte short. The count byte
        // claims 5, but only one complete record fits, so the parser returns one.
        byte[] data = new byte[4 + 2 * SensorListParser.RECORD_SIZE - 1];
        data[0] = 5; // more than there are
        // Record bytes from offset 4: id 7, type 37, status 1, enabled 1, linked id 3; the sixth
        // byte is 1, and the record reads back as saved.
        data[4] = 7;
        data[5] = 37;
        data[6] = 1;
        data[7] = 1;
        data[8] = 3;
        data[9] = 1;
        // 18 ASCII characters are 18 bytes, copied at record offset 6 and read back unchanged.
        byte[] name = "Eighteen bytes lon".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, data, 10, name.length);
        // The truncated second record starts with id 8 and must be dropped.
        data[4 + SensorListParser.RECORD_SIZE] = 8;

        List<SensorInfo> sensors = parser.parse(data);
        assertEquals(1, sensors.size());
        SensorInfo sensor = sensors.get(0);
        assertEquals(7, sensor.getId());
        assertEquals(37, sensor.type);
        assertEquals(1, sensor.status);
        assertEquals(1, sensor.enabled);
        assertEquals(3, sensor.linkedSensorId);
        assertTrue(sensor.isSaved());
        assertEquals("Eighteen bytes lon", sensor.name);
        // A record of type 37 reports no linkage support.
        assertFalse(sensor.supportsLinkage());
    }

    /** Connects the saved camera and opens sensor setup for it from its advanced settings. */
    private void open() throws Exception {
        // Adding to DeviceDb and then reloading makes this camera device 0, the index passed as
        // P2PDev_index.
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        CameraDevice camera = manager.getDevices().get(0);
        camera.connect(0);
        // Connecting is asynchronous; the sensor entry is used only after authorization and once
        // all five sensor types have arrived.
        waitFor(() -> camera.isAuthorized() && camera.getDeviceInfo().getSensorTypes().length == 5);
        advanced = Robolectric.buildActivity(ActivityAdvancedSetting.class,
                new Intent(context, ActivityAdvancedSetting.class).putExtra("P2PDev_index", 0)).setup();
        View entry = advanced.get().findViewById(R.id.advSensors);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        // Robolectric records the started activity instead of launching it, so the test builds the
        // host from that captured intent.
        Intent intent = shadowOf(advanced.get()).getNextStartedActivity();
        assertEquals(FragmentActivitySensorSetup.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(FragmentActivitySensorSetup.class, intent).setup();
        activity = controller.get();
        waitFor(() -> page() instanceof SensorListFragment);
        // Waits until the list has as many rows as the camera has sensors, so tests start from a
        // fully loaded list.
        waitFor(() -> names().size() == standIn.getSensors().size());
    }

    private void editRow(int index) throws Exception {
        ListView list = activity.findViewById(R.id.list_sensor);
        // Clicks with a freshly built row, passing the index as both position and id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // The edit page's view must exist as well, or the later findViewById calls would return
        // null.
        waitFor(() -> page() instanceof SensorEditFragment && page().getView() != null);
    }

    private Fragment page() {
        // Unlike click and waitFor, this does not idle the looper, so it returns the fragment as
        // of the last idle.
        return activity.getSupportFragmentManager().findFragmentById(R.id.sensorSetupContainer);
    }

    /** The names the list page shows. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Returns an empty list while another page is showing or the list page has no view yet, so
        // waitFor conditions just fail and retry.
        if (!(page() instanceof SensorListFragment) || page().getView() == null) {
            return names;
        }
        ListView list = page().getView().findViewById(R.id.list_sensor);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built from the adapter rather than read from the ListView's children, so
            // the result does not depend on layout.
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.sensor_name)).getText().toString());
        }
        return names;
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotEquals("no view " + id, null, view);
        view.performClick();
        // Runs the work posted by the click, such as page changes and camera requests, before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 5 s). */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time because camera replies come outside the main looper. Each round
        // idles the looper, checks, and sleeps 20 ms, for at most about 250 rounds.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure names the current page, the list's names and the camera's sensor count, to
        // show how far the flow got.
        fail("condition not met in time; page " + (activity == null ? null : page()) + ", list " + names()
                + ", camera " + standIn.getSensors().size() + " sensors");
    }
}
