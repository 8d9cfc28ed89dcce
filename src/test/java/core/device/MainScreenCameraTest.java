package core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.protocol.command.EventNotifyReader;
import core.protocol.command.VersionFormatter;
import standin.CameraServer;
import standin.StandInCamera;

/** The main screen's camera commands against a stand-in camera, and its payload readers. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCameraTest {
    private static final String DID = "ABCD-123456-XYZAB";

    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, "old-pass", "Hall", "DP-D2");
        server = new CameraServer(0);
        server.add(standIn);
        server.start();
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(null, "localhost:" + server.getPort()));
    }

    @After
    public void stopCamera() {
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    @Test
    public void changePasswordChangesTheCameraAndTheSavedPassword() throws Exception {
        long id = DeviceDb.addDevice(context, "Hall", DID, "old-pass");
        CameraDevice camera = manager.getDeviceByDbId(id);
        Sink sink = new Sink();
        camera.registerListener(sink);
        camera.connect(0);
        sink.await(CameraDevice.CONN_CONNECTED);

        camera.changePassword("old-pass".getBytes(), "new-pass".getBytes());

        assertEquals(0, sink.await(22)[0]);
        assertEquals("new-pass", standIn.getPassword());
        assertEquals("new-pass", camera.getPassword());
        manager.loadDevices(context);
        assertEquals("new-pass", DeviceDb.getInstance(context).readDevices().get(0).getPassword());

        camera.reconnect(false);
        sink.await(CameraDevice.CONN_CONNECTED);
    }

    @Test
    public void changePasswordWithAWrongOldPasswordChangesNothing() throws Exception {
        long id = DeviceDb.addDevice(context, "Hall", DID, "old-pass");
        CameraDevice camera = manager.getDeviceByDbId(id);
        Sink sink = new Sink();
        camera.registerListener(sink);
        camera.connect(0);
        sink.await(CameraDevice.CONN_CONNECTED);

        camera.changePassword("nope".getBytes(), "new-pass".getBytes());

        assertEquals(1, sink.await(22)[0]);
        assertEquals("old-pass", standIn.getPassword());
        assertEquals("old-pass", camera.getPassword());
    }

    @Test
    public void remoteModeCountdownReconnectsAfterIt() throws Exception {
        long id = DeviceDb.addDevice(context, "Hall", DID, "old-pass");
        CameraDevice camera = manager.getDeviceByDbId(id);
        Sink sink = new Sink();
        camera.registerListener(sink);
        camera.connect(0);
        sink.await(CameraDevice.CONN_CONNECTED);

        camera.setRemoteModeCountdown(2000);

        Object[] countdown = sink.awaitStatus(CameraDevice.CONN_COUNTDOWN);
        assertEquals(2, countdown[1]);
        sink.await(CameraDevice.CONN_CONNECTED);
    }

    @Test
    public void eventNotifyReaderReadsTheType() {
        byte[] payload = new byte[16];
        payload[4] = 3;
        EventNotifyReader reader = new EventNotifyReader(payload);
        assertTrue(reader.parse());
        assertEquals(3, reader.getEventType());
        EventNotifyReader tooShort = new EventNotifyReader(new byte[5]);
        assertFalse(tooShort.parse());
        assertEquals(-1, tooShort.getEventType());
    }

    @Test
    public void versionFormatterPrintsTheFourBytes() {
        assertEquals("1.2.3.4", VersionFormatter.formatVersion(0x01020304));
        assertEquals("255.0.0.1", VersionFormatter.formatVersion(0xFF000001));
    }

    private static final class Sink implements MessageSink {
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();

        @Override
        public void postMessage(int what, Object camera, int arg1, int arg2) {
            queue.add(new Object[] {what, arg1, null});
        }

        @Override
        public void postMessage(int what, Object camera, byte[] data) {
            queue.add(new Object[] {what, 0, data});
        }

        Object[] awaitStatus(int what) throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                Object[] p = queue.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (p == null) {
                    fail("no message " + what);
                }
                if ((Integer) p[0] == what) {
                    return p;
                }
            }
        }

        byte[] await(int what) throws InterruptedException {
            byte[] data = (byte[]) awaitStatus(what)[2];
            return what >= 5000 ? new byte[0] : data;
        }
    }
}
