package core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.net.packet.ByteFormatter;
import core.net.packet.FlashStatus;
import core.net.packet.SessionInfoPacket;
import standin.CameraServer;
import standin.StandInCamera;

/** The live-view commands of CameraDevice against an in-process stand-in camera, and their packets. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewCameraTest {
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private final List<CameraDevice> cameras = new ArrayList<>();

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, PASSWORD, "Gate", "DP-D2");
        server = new CameraServer(0);
        server.add(standIn);
        server.start();
        assertEquals(0, CameraDevice.init("localhost:" + server.getPort()));
    }

    @After
    public void stopCamera() {
        for (CameraDevice camera : cameras) {
            camera.disconnect();
        }
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    private CameraDevice connected(Sink sink) throws InterruptedException {
        CameraDevice camera = CameraDevice.create(context, DID);
        camera.setPassword(PASSWORD);
        cameras.add(camera);
        camera.registerListener(sink);
        camera.connect(0);
        sink.await(CameraDevice.CONN_CONNECTED);
        return camera;
    }

    @Test
    public void videoBringsSessionInfoResolutionAndFrames() throws Exception {
        Sink sink = new Sink();
        CameraDevice camera = connected(sink);
        camera.startVideo(1, 3, (byte) 0, 0, false);

        SessionInfoPacket info = new SessionInfoPacket(sink.await(101).data, 0);
        assertEquals(1, info.getSessionCount());
        assertEquals(0, info.getReason());
        Sink.Posted session = sink.await(CameraDevice.MSG_SESSION_INFO);
        assertEquals(1, session.arg1);
        Sink.Posted size = sink.await(CameraDevice.MSG_RESOLUTION);
        assertEquals(320, size.arg1);
        assertEquals(180, size.arg2);
        sink.await(CameraDevice.MSG_FRAME_RECEIVED);
    }

    @Test
    public void aSessionBeyondTheCameraLimitIsToldItIsFull() throws Exception {
        standIn.setMaxSessions(1);
        Sink first = new Sink();
        connected(first).startVideo(1, 3, (byte) 0, 0, false);
        assertEquals(0, new SessionInfoPacket(first.await(101).data, 0).getReason());

        Sink second = new Sink();
        connected(second).startVideo(1, 3, (byte) 0, 0, false);
        SessionInfoPacket full = new SessionInfoPacket(second.await(101).data, 0);
        assertEquals(2, full.getSessionCount());
        assertTrue(full.getReason() >= 3);
    }

    @Test
    public void sdRecordingAndStatusComeAs5114() throws Exception {
        Sink sink = new Sink();
        CameraDevice camera = connected(sink);
        camera.queryStatus();
        assertEquals(0, sink.await(CameraDevice.MSG_SD_STATE).arg2);
        camera.startSdRecording();
        assertEquals(1, sink.await(CameraDevice.MSG_SD_STATE).arg2);
        assertEquals(1, standIn.sdState());

        standIn.setSdCard(0);
        camera.queryStatus();
        assertEquals(3, sink.await(CameraDevice.MSG_SD_STATE).arg2);
    }

    @Test
    public void ptzPresetsAreSavedAndRecalledAndCalibrationCentres() throws Exception {
        CameraDevice camera = connected(new Sink());
        assertEquals(0, camera.sendPtzCommand(12, 0));
        camera.move(3, 5);
        camera.move(2, 2);
        assertEquals(1, camera.sendPtzCommand(13, 0));
        assertArrayEquals(new int[] {5, 2}, standIn.getPreset(0));
        camera.move(4, 9);
        assertEquals(1, camera.sendPtzCommand(12, 0));
        assertArrayEquals(new int[] {5, 2}, standIn.getPosition());
        assertEquals(1, camera.sendPtzCommand(16, 0));
        assertArrayEquals(new int[] {0, 0}, standIn.getPosition());
        assertEquals(1, standIn.getCalibrationCount());
        assertNull(standIn.getPreset(1));
    }

    @Test
    public void talkChannelIsBusyWhileAnotherSessionHoldsIt() throws Exception {
        CameraDevice first = connected(new Sink());
        CameraDevice second = connected(new Sink());
        assertEquals(0, first.startTalk());
        assertTrue(standIn.isTalkTaken());
        assertEquals(CameraDevice.TALK_BUSY, second.startTalk());
        first.stopTalk();
        for (int i = 0; i < 100 && standIn.isTalkTaken(); i++) {
            Thread.sleep(20);
        }
        assertEquals(0, second.startTalk());
    }

    @Test
    public void audioStartsAndStops() throws Exception {
        Sink sink = new Sink();
        CameraDevice camera = connected(sink);
        camera.startAudio();
        sink.await(0x421);
        assertEquals(1, standIn.getAudioListenerCount());
        camera.stopAudio();
        sink.await(0x423);
        assertEquals(0, standIn.getAudioListenerCount());
    }

    @Test
    public void lightsSwitchAndFlashStatusComesAs193() throws Exception {
        Sink sink = new Sink();
        CameraDevice camera = connected(sink);
        assertEquals(0, camera.switchLight(true));
        assertTrue(standIn.isLightOn());
        assertEquals(0, camera.switchFlashLight(true));
        camera.requestFlashStatus();
        FlashStatus status = new FlashStatus();
        status.parse(sink.await(193).data);
        assertEquals(1, status.getState());
        camera.switchFlashLight(false);
        camera.requestFlashStatus();
        status.parse(sink.await(193).data);
        assertEquals(0, status.getState());
    }

    @Test
    public void doorLockAnswerIsGrantedOrRejectedInByte2() throws Exception {
        standIn.setDoorLocks(1);
        Sink sink = new Sink();
        CameraDevice camera = connected(sink);
        camera.openDoorLock(1);
        assertEquals(1, sink.await(143).data[2]);
        assertEquals(1, standIn.getDoorLockOpenCount(1));
        camera.openDoorLock(2);
        assertEquals(0, sink.await(143).data[2]);
        assertEquals(0, standIn.getDoorLockOpenCount(2));
    }

    @Test
    public void packetRules() {
        byte[] data = new byte[SessionInfoPacket.SIZE];
        data[0] = 2;
        data[4] = 4;
        data[8] = 3;
        SessionInfoPacket p = new SessionInfoPacket(data, 0);
        assertEquals(2, p.getSessionCount());
        assertEquals(4, p.getMaxSessions());
        assertEquals(3, p.getReason());

        FlashStatus empty = new FlashStatus();
        empty.parse(new byte[0]);
        assertEquals(-1, empty.getState());

        assertEquals("999 B", ByteFormatter.format(999, true));
        assertEquals("1.5 KB", ByteFormatter.format(1500, true));
        assertEquals("2.0 MiB", ByteFormatter.format(2 * 1024 * 1024, false));
    }

    private static final class Sink implements MessageSink {
        static final class Posted {
            int what;
            int arg1;
            int arg2;
            byte[] data;
        }

        final BlockingQueue<Posted> queue = new LinkedBlockingQueue<>();
        final List<Integer> seen = new ArrayList<>();

        @Override
        public void postMessage(int what, Object camera, int arg1, int arg2) {
            Posted p = new Posted();
            p.what = what;
            p.arg1 = arg1;
            p.arg2 = arg2;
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
                Posted p = queue.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (p == null) {
                    fail("no message " + what + ", seen " + seen);
                }
                seen.add(p.what);
                if (p.what == what) {
                    return p;
                }
            }
        }
    }
}
