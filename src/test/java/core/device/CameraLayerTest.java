package core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.CameraServer;
import standin.StandInCamera;
import standin.TestCameras;

/**
 * The camera layer against an in-process stand-in camera: connect and login, the status codes of
 * the failures, the saved list, LAN search and video frames.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLayerTest {
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper only, so awaitHandled must idle that looper before scanning it.
     */
    private final List<Message> handled = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original once
            // handleMessage returns, which would clear its what, obj and data.
            handled.add(Message.obtain(msg));
        }
    };
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "DP-D2");
        server = TestCameras.serve(standIn);
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(handler, "localhost:" + server.getPort()));
    }

    @After
    public void stopCamera() {
        // Cameras are closed before the server stops and the library is deinitialized last, so the
        // next test's init starts from a clean library.
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    @Test
    public void savedCameraLogsInAndReportsItsInfo() throws Exception {
        // The row must be in the database before loadDevices, and the id it returns is the key
        // getDeviceByDbId looks up.
        long id = DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        assertTrue(id >= 0);
        manager.loadDevices(context);
        CameraDevice camera = manager.getDeviceByDbId(id);
        Sink sink = new Sink();
        camera.registerListener(sink);

        manager.refreshDevices(false);

        // Sink.await drops every message it passes over, so the await for what 6 below only works
        // because the info message comes after CONN_CONNECTED.
        sink.await(CameraDevice.CONN_CONNECTED);
        assertTrue(camera.isAuthorized());
        assertEquals(CameraDevice.CONN_CONNECTED, camera.getConnectStatus());
        // The info reply arrives as a data message with what 6 and 64 bytes, and the same reply
        // also reaches the manager's handler, checked below.
        assertEquals(64, sink.await(6).data.length);
        assertEquals("Front door", camera.getInfo().getName());
        assertEquals("DP-D2", camera.getDeviceInfo().getModelName());
        assertEquals(545, camera.getModel().getModelId());
        // The displayed name is the saved one, "Porch", not the "Front door" name the camera
        // reports in its info.
        assertEquals("Porch", camera.getName());

        // The handler's copy carries the camera as obj and the same 64 bytes under the key "data".
        Message info = awaitHandled(6);
        assertSame(camera, info.obj);
        assertEquals(64, info.getData().getByteArray("data").length);
    }

    @Test
    public void wrongPasswordGives5004() throws Exception {
        DeviceDb.addDevice(context, "Porch", DID, "not-it");
        manager.loadDevices(context);
        // Index 0 is the only device loaded, the one just saved.
        CameraDevice camera = DeviceManager.getDevice(0);
        Sink sink = new Sink();
        camera.registerListener(sink);

        manager.connectDevice(camera, 0);

        sink.await(CameraDevice.CONN_WRONG_PASSWORD);
        // One refused login leaves the counter at exactly 1, and the camera stays unauthorized.
        assertEquals(1, camera.getWrongPasswordCount());
        assertFalse(camera.isAuthorized());
    }

    @Test
    public void absentCameraFailsAndCountsDownAndMalformedDidIsWrong() throws Exception {
        // Created without a password and with a DID the server does not host, so connect ends in
        // CONN_FAILED.
        CameraDevice absent = CameraDevice.create(context, "ABCD-999999-XYZAB");
        Sink sink = new Sink();
        absent.registerListener(sink);
        absent.connect(0);
        sink.await(CameraDevice.CONN_FAILED);
        // After the failure a countdown message follows, with arg1 equal to 10.
        assertEquals(10, sink.await(CameraDevice.CONN_COUNTDOWN).arg1);
        absent.disconnect();

        // A DID without the dashed three-part form gives CONN_WRONG_DID, both as a posted message
        // and as the kept status.
        CameraDevice malformed = CameraDevice.create(context, "ABCD123456");
        Sink other = new Sink();
        malformed.registerListener(other);
        malformed.connect(0);
        other.await(CameraDevice.CONN_WRONG_DID);
        assertEquals(CameraDevice.CONN_WRONG_DID, malformed.getConnectStatus());
    }

    @Test
    public void savedCamerasComeBackInTheirSavedOrder() throws Exception {
        DeviceDb.addDevice(context, "A", "AAA-000001-AAA", "1");
        DeviceDb.addDevice(context, "B", "BBB-000002-BBB", "2");
        DeviceDb.addDevice(context, "C", "CCC-000003-CCC", "3");
        assertEquals(3, manager.loadDevices(context));

        // getDevices hands back the manager's own list, so reordering it here is what saveOrder
        // stores.
        List<CameraDevice> list = manager.getDevices();
        // Moving index 2 to the front turns A, B, C into C, A, B, which saveOrder persists.
        list.add(0, list.remove(2));
        manager.saveOrder();
        // This second move, to A, B, C, is never saved, so the reload below has to restore C, A, B
        // from storage.
        list.add(list.remove(0));
        manager.loadDevices(context);

        assertEquals(Arrays.asList("C", "A", "B"), names());
        // getQuadKey gives the saved position as text: C is first, so "0", and B is third, so 2.
        assertEquals("0", DeviceManager.getQuadKey("CCC-000003-CCC"));
        assertEquals(2, Integer.parseInt(DeviceManager.getQuadKey("BBB-000002-BBB")));
    }

    @Test
    public void anotherCameraDbIsImported() throws Exception {
        DeviceDb.addDevice(context, "A", "AAA-000001-AAA", "1");
        // Closing the database first makes the file on disk complete before it is copied.
        DeviceDb.getInstance(context).close();
        File copy = new File(context.getCacheDir(), "camera.db");
        Files.copy(context.getDatabasePath("camera.db").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        manager.loadDevices(context);
        // After this removal the list is empty, so the import is the only source of A.
        manager.removeDevice("AAA-000001-AAA", true);
        assertTrue(manager.isEmpty());

        assertTrue(DeviceDb.getInstance(context).importDb(context, copy.getPath()));
        // Importing the same file again reports false, and the reload still lists A only once.
        assertFalse(DeviceDb.getInstance(context).importDb(context, copy.getPath()));

        manager.loadDevices(context);
        assertEquals(Arrays.asList("A"), names());
    }

    @Test
    public void lanSearchFindsTheCamera() {
        List<String> found = new ArrayList<>();
        // found is checked right after this call, so the test relies on the results reaching the
        // callback before searchLAN returns, within the 1500 ms timeout.
        SearchDID.geInstance(context).setTimeout(1500).searchLAN(1, true, false, (LinkedList<SearchLAN_Result> results) -> {
            for (SearchLAN_Result result : results) {
                found.add(result.getDevId());
            }
        }, false);

        assertEquals(Arrays.asList(DID), found);
    }

    @Test
    public void framesReachTheListenerAsBitmaps() throws Exception {
        standIn.setResolutionType(1);
        CameraDevice camera = CameraDevice.create(context, DID);
        camera.setPassword(PASSWORD);
        Sink sink = new Sink();
        camera.registerListener(sink);
        // Frames and end signals come from the camera's own threads, so blocking queues hand them
        // to the test thread with a timeout.
        BlockingQueue<Bitmap> frames = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> ends = new LinkedBlockingQueue<>();
        camera.registerListener(new FrameListener() {
            @Override
            public void onFrame(Bitmap frame, Object source) {
                frames.add(frame);
            }

            @Override
            public void onDataEnd() {
                ends.add(true);
            }
        });

        camera.connect(0);
        sink.await(CameraDevice.CONN_CONNECTED);
        // Video may only start after CONN_CONNECTED; the frame poll then waits up to 5 s.
        camera.startVideo(1, 3, (byte) 0, 0, false);

        Bitmap frame = frames.poll(5, TimeUnit.SECONDS);
        assertNotNull(frame);
        assertEquals(320, frame.getWidth());
        assertEquals(240, frame.getHeight());
        assertTrue(camera.getReceivedBytes() > 0);

        camera.stopVideo();
        // Stopping the video must call onDataEnd within 1 s.
        assertNotNull(ends.poll(1, TimeUnit.SECONDS));

        // The snapshot is taken after the stream has stopped and keeps the 240-pixel frame height.
        assertTrue(camera.requestSnapshot());
        assertEquals(240, camera.getSnapshot().getHeight());
        camera.disconnect();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (CameraDevice device : manager.getDevices()) {
            names.add(device.getName());
        }
        return names;
    }

    /** Idles the main looper until the handler got a message `what`. */
    private Message awaitHandled(int what) throws InterruptedException {
        // Loops for up to 5 s; each pass runs the queued handler messages and then sleeps 20 ms so
        // the camera threads can post more.
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : handled) {
                if (msg.what == what) {
                    return msg;
                }
            }
            Thread.sleep(20);
        }
        fail("handler got no " + what + ", got " + handled.size() + " messages");
        // fail has already thrown, so this return exists only to satisfy the compiler.
        return null;
    }

    /** A message sink that queues what the camera's threads post. */
    private static final class Sink implements MessageSink {
        static final class Posted {
            int what;
            int arg1;
            byte[] data;
        }

        final BlockingQueue<Posted> queue = new LinkedBlockingQueue<>();
        /**
         * Records the what of every message taken off the queue, so a timeout can report what
         * arrived instead of the awaited one.
         */
        final List<Integer> seen = new ArrayList<>();

        @Override
        public void postMessage(int what, Object camera, int arg1, int arg2) {
            Posted p = new Posted();
            p.what = what;
            p.arg1 = arg1;
            queue.add(p);
        }

        @Override
        public void postMessage(int what, Object camera, byte[] data) {
            Posted p = new Posted();
            p.what = what;
            p.data = data;
            queue.add(p);
        }

        /** Waits up to 10 s for a message `what`, skipping others. */
        Posted await(int what) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                // The wait is at least 1 ms, so once the deadline has passed one last poll still
                // runs and then returns null, which leads to fail.
                Posted p = queue.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (p == null) {
                    fail("no message " + what + ", seen " + seen);
                }
                // Messages skipped here are lost to later awaits on the same sink, so awaits must
                // follow the order in which the camera posts.
                seen.add(p.what);
                if (p.what == what) {
                    return p;
                }
            }
        }
    }
}
