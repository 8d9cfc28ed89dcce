package core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import standin.CameraServer;
import standin.StandInCamera;

/** The settings commands of CameraDevice against an in-process stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCommandsTest {
    private static final String DID = "ABCD-123456-XYZAB";
    private static final String PASSWORD = "secret-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
    private CameraServer server;
    private StandInCamera standIn;
    private DeviceManager manager;
    private CameraDevice camera;

    @Before
    public void connect() throws Exception {
        standIn = new StandInCamera(DID, PASSWORD, "Front door", "DP-D2");
        server = new CameraServer(0);
        server.add(standIn);
        server.start();
        manager = DeviceManager.getInstance(context);
        assertEquals(0, manager.init(null, "localhost:" + server.getPort()));
        DeviceDb.addDevice(context, "Porch", DID, PASSWORD);
        manager.loadDevices(context);
        camera = DeviceManager.getDevice(0);
        camera.registerListener(new MessageSink() {
            @Override
            public void postMessage(int what, Object sender, int arg1, int arg2) {
                replies.add(what);
            }

            @Override
            public void postMessage(int what, Object sender, byte[] data) {
                replies.add(what);
            }
        });
        manager.connectDevice(camera, 0);
        await(CameraDevice.CONN_CONNECTED);
    }

    @After
    public void stop() {
        manager.closeAll();
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    private void await(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Integer got = replies.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (got == null) {
                fail("no message " + what);
            }
            if (got == what) {
                return;
            }
        }
    }

    @Test
    public void settingsReplyFillsTheSwitchesAndCapabilities() throws Exception {
        camera.requestDeviceSettings();
        await(18);
        assertFalse(camera.isEmailAlertEnabled());
        assertTrue(camera.isEventNotifyEnabled());
        assertTrue(camera.getCapabilities().supportsAdvancedSettings());
        assertTrue(camera.getCapabilities().supportsEmailAlert());

        standIn.setCapabilities(1);
        camera.requestDeviceSettings();
        await(18);
        assertFalse(camera.getCapabilities().supportsEmailAlert());
    }

    @Test
    public void switchesReachTheCameraAndReadBack() throws Exception {
        camera.requestDeviceSettings();
        await(18);
        camera.setEmailAlertEnabled(true);
        camera.setEventNotifyEnabled(false);
        await(0x741);
        await(0x741);
        assertEquals(1, standIn.getSetting(CameraDevice.SETTING_EMAIL_ALERT));
        assertEquals(0, standIn.getSetting(CameraDevice.SETTING_EVENT_NOTIFY));
        camera.requestDeviceSettings();
        await(18);
        assertTrue(camera.isEmailAlertEnabled());
        assertFalse(camera.isEventNotifyEnabled());
    }

    @Test
    public void armAndDisarm() throws Exception {
        assertEquals(-1, camera.getArmState());
        camera.requestArmState();
        await(189);
        assertEquals(0, camera.getArmState());
        camera.arm();
        await(CameraDevice.IOCTRL_ARM_SET_RESP);
        assertTrue(camera.isArmed());
        assertEquals(1, standIn.getArmStatus());
        camera.disarm();
        await(CameraDevice.IOCTRL_ARM_SET_RESP);
        assertFalse(camera.isArmed());
        assertEquals(0, standIn.getArmStatus());
    }

    @Test
    public void advancedValuesAreKeptByTheCamera() throws Exception {
        camera.requestDeviceSettings();
        await(18);
        camera.setSettings(CameraDevice.SETTING_LIGHT, new int[] {2, 1, 1, 2, 80, 0, 1, 30});
        await(0x741);
        assertEquals(80, standIn.getSetting(CameraDevice.SETTING_LIGHT + 4));
        camera.setSetting(CameraDevice.SETTING_CAPABILITIES, 0);
        await(0x741);
        assertEquals("the capabilities stay the camera's", 3, camera.getSetting(CameraDevice.SETTING_CAPABILITIES));
        camera.updateName("Garden");
        long deadline = System.currentTimeMillis() + 5000;
        while (!"Garden".equals(standIn.getSettingsName()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("Garden", standIn.getSettingsName());
        assertEquals("Garden", camera.getName());
    }

    @Test
    public void didRules() {
        assertEquals("ABCD-123456-XYZAB", CameraDevice.normalizeDid(" abcd-123456-xyzab "));
        assertTrue(CameraDevice.isValidDid("ABCD-123456-XYZAB"));
        assertFalse(CameraDevice.isValidDid("ABCD123456XYZAB"));
        assertFalse(CameraDevice.isValidDid("ABCD-12X456-XYZAB"));
        assertFalse(CameraDevice.isValidDid(null));
    }
}
