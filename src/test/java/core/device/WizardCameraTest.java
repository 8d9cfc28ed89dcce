package core.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jsw.utility.PasswordStrengthChecker;
import com.p2p.pppp_api.PPPP_APIs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.protocol.ioctrl.ByteUtil;
import core.protocol.ioctrl.WifiApInfo;
import standin.CameraServer;
import standin.StandInCamera;

/**
 * The wizard's camera commands against the stand-in camera (the Wi-Fi list after login, view and
 * admin passwords, set Wi-Fi), the Wi-Fi record layout and the password rule.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardCameraTest {
    private static final String DID = "ABCD-654321-WIZRD";
    private static final String FACTORY_PASSWORD = "admin";

    private final Context context = RuntimeEnvironment.getApplication();
    private CameraServer server;
    private StandInCamera standIn;
    private CameraDevice camera;
    private final BlockingQueue<Object[]> posted = new LinkedBlockingQueue<>();
    private final MessageSink sink = new MessageSink() {
        @Override
        public void postMessage(int what, Object cam, int arg1, int arg2) {
            posted.add(new Object[] {what, null});
        }

        @Override
        public void postMessage(int what, Object cam, byte[] data) {
            posted.add(new Object[] {what, data});
        }
    };

    @Before
    public void startCamera() throws Exception {
        standIn = new StandInCamera(DID, FACTORY_PASSWORD, "New camera", "DP-D2");
        standIn.addWifiAp("Home", 0, 6, 80);
        standIn.addWifiAp("Neighbour", 0, 4, 30);
        server = new CameraServer(0);
        server.add(standIn);
        server.start();
        assertEquals(0, CameraDevice.init("localhost:" + server.getPort()));
    }

    @After
    public void stop() {
        if (camera != null) {
            camera.disconnect(true);
        }
        server.stop();
        PPPP_APIs.PPPP_DeInitialize();
    }

    private CameraDevice connect(String password) {
        CameraDevice device = new CameraDevice(context);
        device.setDid(DID);
        device.setPassword(password);
        device.connect();
        device.registerListener(sink);
        assertTrue(device.startConnect(0));
        return device;
    }

    private byte[] await(int what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Object[] p = posted.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (p == null) {
                fail("no message " + what);
            }
            if ((Integer) p[0] == what) {
                return (byte[]) p[1];
            }
        }
    }

    @Test
    public void wifiListComesAfterLogin() throws Exception {
        camera = connect(FACTORY_PASSWORD);
        await(CameraDevice.CONN_CONNECTED);
        byte[] list = await(28);
        assertEquals(2, ByteUtil.readInt(list, 0));
        assertEquals(4 + 2 * WifiApInfo.getEntrySize(), list.length);
        byte[] record = new byte[36];
        System.arraycopy(list, 4 + 36, record, 0, 36);
        WifiApInfo ap = new WifiApInfo(record);
        assertEquals("Neighbour", ap.getString(0));
        assertEquals(4, ap.keyB);
        assertEquals(30, ap.rssi);
        assertEquals(0, ap.status);
    }

    @Test
    public void passwordsAndWifiAreSet() throws Exception {
        camera = connect(FACTORY_PASSWORD);
        await(CameraDevice.CONN_CONNECTED);
        assertTrue(camera.sendPasswords("wrong".getBytes(), "View1234".getBytes()));
        assertEquals(1, await(22)[0]);
        assertTrue(camera.sendPasswords(FACTORY_PASSWORD.getBytes(), "View1234".getBytes()));
        assertEquals(0, await(22)[0]);
        assertTrue(camera.setAdminPassword(FACTORY_PASSWORD.getBytes(), "Admin1234".getBytes()));
        assertEquals(0, await(50)[0]);
        assertEquals("View1234", standIn.getPassword());
        assertEquals("Admin1234", standIn.getAdminPassword());

        WifiApInfo home = new WifiApInfo("Home".getBytes(StandardCharsets.UTF_8), (byte) 0, (byte) 6, (byte) 80, (byte) 0);
        assertTrue(camera.setWifi(home, "homepass".getBytes()));
        assertEquals(0, await(30)[0]);
        assertEquals("Home", standIn.getJoinedSsid());
        assertEquals("homepass", standIn.getJoinedWifiPassword());
        assertTrue(camera.requestWifiList());
        byte[] list = await(28);
        assertEquals(1, list[4 + 35]);

        camera.disconnect(true);
        posted.clear();
        camera = connect("View1234");
        await(CameraDevice.CONN_CONNECTED);
    }

    @Test
    public void passwordRule() {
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
}
