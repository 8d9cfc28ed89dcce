package core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.app02hd.EventController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import core.protocol.data.DownloadProgress;
import core.protocol.data.EventFileNames;
import core.protocol.data.EventItem;
import core.protocol.data.EventSearchResult;
import core.protocol.data.RemoveEventResult;
import standin.CameraServer;
import standin.StandInCamera;

/**
 * The event commands of CameraDevice and EventController against a stand-in camera holding
 * recorded events: search with paging, timeline and chart, snapshots, download and cancel,
 * remove one and all, playback.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCommandsTest {
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Message> handled = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handled.add(Message.obtain(msg));
        }
    };
    private final Handler managerHandler = new Handler(Looper.getMainLooper());
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;
    private CameraDevice camera;

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "OV788");
        standIn.addEvents(12);
        server = new CameraServer(0);
        server.add(standIn);
        server.start();
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(managerHandler, "localhost:" + server.getPort()));
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        camera = DeviceManager.getDevice(0);
        manager.connectDevice(camera, 0);
        long deadline = System.currentTimeMillis() + 10000;
        while (!(camera.isAuthorized() && camera.getModel().getModelId() != 0)) {
            if (System.currentTimeMillis() > deadline) {
                fail("camera did not log in: " + camera.getConnectStatus() + " auth " + camera.isAuthorized() + " model " + camera.getModel().getModelId() + " " + camera.getInfo().getModelName());
            }
            Thread.sleep(20);
        }
    }

    @After
    public void stopCamera() {
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    private Message await(int what) throws InterruptedException {
        return await(what, 0);
    }

    /** The (skip+1)-th message `what` the handler got. */
    private Message await(int what, int skip) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            for (Message msg : handled) {
                if (msg.what == what && n++ == skip) {
                    return msg;
                }
            }
            Thread.sleep(20);
        }
        fail("handler got no " + what);
        return null;
    }

    private static byte[] data(Message m) {
        return m.getData().getByteArray("data");
    }

    @Test
    public void settingsComeFromTheModel() {
        assertEquals(".mp4", camera.getSettings().getRecordFileExtension());
        assertTrue(camera.getSettings().isDownloadSupported());
        assertEquals(5, camera.getSettings().getCameraChannels().length);
        assertEquals(DID, camera.deviceId);
        assertTrue(new File(camera.getRecordDir()).isDirectory());
    }

    @Test
    public void searchPagesThroughTheEventsOfTheRange() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        assertEquals(1, controller.searchEvents(0));
        EventSearchResult first = new EventSearchResult(data(await(11)));
        assertEquals(0, first.getStatus());
        assertEquals(10, first.getEvents().size());
        List<Long> times = standIn.getEventTimes(0);
        assertEquals((long) times.get(0), first.getEvents().get(0).time);

        controller.setNextPageStart(first.getEvents().get(9).time);
        assertEquals(1, controller.searchEvents(0));
        EventSearchResult second = new EventSearchResult(data(await(11, 1)));
        assertEquals(1, second.getStatus());
        assertEquals(2, second.getEvents().size());
        assertEquals((long) times.get(11), second.getEvents().get(1).time);
        assertTrue(second.getEvents().get(1).eventType >= 1);
        controller.release();
    }

    @Test
    public void aRangeWithoutEventsListsNone() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        controller.getStartCalendar().add(java.util.Calendar.YEAR, -2);
        controller.getEndCalendar().setTimeInMillis(controller.getStartCalendar().getTimeInMillis() + 3600000L);
        controller.searchEvents(0);
        EventSearchResult result = new EventSearchResult(data(await(11)));
        assertEquals(1, result.getStatus());
        assertEquals(0, result.getEvents().size());
        controller.release();
    }

    @Test
    public void timelineFillsTheChartAndAPickedBarNarrowsTheFilter() throws Exception {
        BarChart chart = new BarChart(context);
        EventController controller = new EventController(camera, handler, true);
        controller.setChart(chart);
        AtomicInteger picked = new AtomicInteger();
        controller.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            public void onValueSelected(Entry e, Highlight h) {
                picked.set(controller.selectChartEntry(0, e, h));
            }

            public void onNothingSelected() {
            }
        });
        Message timeline = await(529);
        assertEquals(12, timeline.arg1);
        assertEquals(12, controller.getTimeLineEventCount(0));
        await(11);
        shadowOf(Looper.getMainLooper()).idle();
        BarDataSet bars = chart.getData().getDataSetByIndex(0);
        float sum = 0;
        BarEntry full = null;
        for (BarEntry e : bars.getValues()) {
            sum += e.getY();
            if (e.getY() > 0) {
                full = e;
            }
        }
        assertEquals(12f, sum, 0.01);
        chart.highlightValue(new Highlight(full.getX(), 0), true);
        assertEquals(1, picked.get());
        EventSearchResult narrowed = new EventSearchResult(data(await(11, 1)));
        assertEquals((int) full.getY(), narrowed.getEvents().size());
        assertTrue(controller.getFilterText().contains("~"));
        controller.release();
    }

    @Test
    public void eventSnapshotIsSavedThen535() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        EventItem event = new EventItem();
        event.time = standIn.getEventTimes(0).get(3);
        controller.requestSnapshot(event);
        await(535);
        File file = new File(camera.getSnapshotDir(), EventFileNames.getSnapshotFileName(event.time));
        assertTrue(file.length() > 100);
        controller.release();
    }

    @Test
    public void downloadWritesTheRecordingWithProgress() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        long time = standIn.getEventTimes(0).get(0);
        camera.requestDownload(3, 0, 0, time, false);
        List<Integer> types = new ArrayList<>();
        for (int i = 0; ; i++) {
            int type = new DownloadProgress(data(await(8, i)), 0).getType();
            types.add(type);
            if (type == 20) {
                break;
            }
        }
        assertEquals(16, (int) types.get(0));
        assertTrue(types.contains(15));
        assertTrue(types.contains(22));
        File file = new File(camera.getRecordDir(), EventFileNames.getRecordFileName(time) + ".mp4");
        assertArrayEquals(standIn.getRecording(0, time), Files.readAllBytes(file.toPath()));
        controller.release();
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        long time = standIn.getEventTimes(0).get(1);
        camera.requestDownload(3, 0, 0, time, false);
        await(8, 2);
        camera.stopDownload(true);
        int i = 0;
        while (new DownloadProgress(data(await(8, i)), 0).getType() != 19) {
            i++;
        }
        File file = new File(camera.getRecordDir(), EventFileNames.getRecordFileName(time) + ".mp4");
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        controller.release();
    }

    @Test
    public void removeOneAndAll() throws Exception {
        EventController controller = new EventController(camera, handler, false);
        long time = standIn.getEventTimes(0).get(2);
        assertTrue(camera.removeEvent(0, time));
        RemoveEventResult result = new RemoveEventResult();
        result.parse(data(await(109)), 0);
        assertEquals(0, result.getResult());
        assertEquals(11, standIn.getEventTimes(0).size());
        assertFalse(standIn.getEventTimes(0).contains(time));

        assertEquals(1, controller.removeAllEvents(0));
        await(107);
        assertTrue(standIn.getEventTimes(0).isEmpty());
        controller.release();
    }

    @Test
    public void playbackSendsTheRecordedFrames() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        camera.registerListener(new DeviceCapabilities() {
            public void onFrame(Bitmap frame, Object cam) {
                synchronized (frames) {
                    frames.add(frame);
                }
            }
        });
        assertTrue(camera.startPlayback(0, standIn.getEventTimes(0).get(0)));
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            synchronized (frames) {
                if (frames.size() >= 2) {
                    break;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail("no playback frames");
            }
            Thread.sleep(20);
        }
        camera.stopPlayback();
        assertNotNull(frames.get(0));
    }
}
