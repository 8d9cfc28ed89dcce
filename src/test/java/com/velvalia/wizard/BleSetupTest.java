/*
 * Runs the Bluetooth path of FragmentActivityWizard end to end on Robolectric. The test grants the
 * BLE permissions, binds a real BluetoothLeService instance and has a BleStandInCamera advertise
 * two networks. It then clicks through the menu and the dialogs. At the end it checks the camera's
 * joined SSID, its password and save count, and the device saved in DeviceManager. Two smaller
 * tests check the AESCodec packet round trip with PacketHeader, and ScanRecordParser on a raw
 * advertising record. The helpers click in the fragment shown in main_container and run the main
 * looper until delayed work has run.
 */
package com.velvalia.wizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.atomslabs.sighthd.R;
import com.decoder.util.AESCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.protocol.ioctrl.PacketHeader;
import core.protocol.ioctrl.WifiSetRecord;
import standin.BleStandInCamera;

/**
 * The Bluetooth setup through the wizard against a stand-in BLE camera, and the packet rules it uses.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSetupTest {
    /**
     * Device ID given to the BleStandInCamera; after the save DeviceManager must hold it exactly
     * once.
     */
    private static final String DID = "ABCD-123456-XYZAB";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the whole Bluetooth path in one go. A wrong Wi-Fi password goes first, then the right
     * one, then a new camera password, and the camera must end up saved a single time.
     */
    @Test
    public void bleSetupSavesTheCameraOnceAndAWrongWifiPasswordBringsTheListBack() {
        // Granting scan, connect and fine location beforehand keeps the permission step out of the
        // clicked path.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Robolectric creates the service, and its binder is registered for its ComponentName. A
        // bindService call from the wizard for BluetoothLeService then receives this instance's
        // binder.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));

        // Each addNetwork pairs an SSID with the password the test sends later. The networks are
        // listed in the order added, which chooseNetwork asserts.
        BleStandInCamera camera = new BleStandInCamera("00:11:22:33:44:55", "HD-123456", DID,
                app.getString(R.string.device_default_security_psw))
                .addNetwork("HomeNet", 0, 4, 80, "home-wifi-pass")
                .addNetwork("Garage", 0, 4, 40, "garage-wifi-pass");
        // advertise makes the camera visible to the Bluetooth scan that the menu click starts.
        camera.advertise(app);

        // the start's checks pass: Wi-Fi on and joined, location on
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);

        // setup() drives the activity through create, start and resume, and settle() then lets its
        // start checks and posted work run.
        FragmentActivityWizard wizard = Robolectric.buildActivity(FragmentActivityWizard.class).setup().get();
        settle();
        click(wizard, R.id.btnMenuHdCamera);          // Bluetooth on, scan
        click(wizard, R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect);  // the one camera found is joined

        // Index 0 is HomeNet. The wrong password brings up a failure dialog, and its positive
        // button, once settled, brings the network list back; the next chooseNetwork call checks
        // that list.
        chooseNetwork(0, "not-the-password");
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The failed attempt joined no network.
        assertNull(camera.getJoinedSsid());

        chooseNetwork(0, "home-wifi-pass");
        assertEquals("HomeNet", camera.getJoinedSsid());

        String newPassword = "Cam-Pass-2468";
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) passwordDialog.findViewById(R.id.edtNewPassword)).setText(newPassword);
        ((EditText) passwordDialog.findViewById(R.id.edtConfirmPassword)).setText(newPassword);
        // Which save button exists depends on the enhance_password_rule resource: true uses
        // advModifyPwdBtnSave and false uses btnOK. The test reads the flag rather than assuming
        // one layout.
        boolean enhanced = app.getResources().getBoolean(R.bool.enhance_password_rule);
        passwordDialog.findViewById(enhanced ? R.id.advModifyPwdBtnSave : R.id.btnOK).performClick();
        settle();

        assertEquals(newPassword, camera.getPassword());
        // A save count of 1 catches the camera being saved twice along the path.
        assertEquals(1, camera.getSaveCount());
        assertTrue(wizard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The wizard returns the database id under P2PDev_id; -1 is only the fallback when the
        // extra is absent.
        long dbId = shadowOf(wizard).getResultIntent().getLongExtra("P2PDev_id", -1);
        DeviceManager manager = DeviceManager.getInstance(app);
        CameraDevice saved = manager.getDeviceByDbId(dbId);   // as the main list takes the wizard's result
        assertEquals(DID, saved.getDid());
        // Counting every device with this DID, rather than just finding one, catches a duplicate
        // entry in DeviceManager.
        int listed = 0;
        for (CameraDevice device : manager.getDevices()) {
            if (DID.equals(device.getDid())) {
                listed++;
            }
        }
        assertEquals(1, listed);
        assertEquals(newPassword, saved.getPassword());
    }

    /**
     * Encrypts a 68-byte Wi-Fi record with type 29 into a buffer 16 bytes longer. It then decrypts
     * the buffer in place and checks that the header and payload come back unchanged.
     */
    @Test
    public void aesPacketRoundTripKeepsTheHeader() {
        // Sixteen ASCII bytes, the length of an AES-128 key.
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] msg = WifiSetRecord.build("HomeNet".getBytes(), 0, 4, "home-wifi-pass".getBytes());
        assertEquals(68, msg.length);
        assertEquals(4, msg[65]);
        // The packet is the 16-byte header followed by the payload, so it needs msg.length + 16
        // bytes: 68 + 16 = 84 here.
        byte[] packet = new byte[msg.length + 16];
        assertEquals(0, AESCodec.IoctrlEnc(key, 29, msg, packet));
        // The bytes after the header must differ from msg, which shows IoctrlEnc wrote ciphertext
        // rather than a plain copy.
        assertFalse(Arrays.equals(msg, Arrays.copyOfRange(packet, 16, packet.length)));

        // IoctrlDec returns the plain length and leaves the decrypted payload in place after the
        // header, where the checks below read it back.
        assertEquals(msg.length, AESCodec.IoctrlDec(key, packet, 0));
        PacketHeader header = new PacketHeader();
        header.parse(packet, 0);
        assertEquals(29, header.getType());
        assertEquals(msg.length, header.getLength());
        assertArrayEquals(msg, Arrays.copyOfRange(packet, 16, 16 + header.getLength()));

        byte[] odd = new byte[8];                     // the 8-byte save command is not a block multiple
        byte[] oddPacket = new byte[24];
        // oddPacket is 8 + 16 = 24 bytes, and decrypting it must still give back the 8-byte
        // length.
        AESCodec.IoctrlEnc(key, 79, odd, oddPacket);
        assertEquals(8, AESCodec.IoctrlDec(key, oddPacket, 0));
        // A 10-byte buffer cannot even hold the 16-byte header, so decryption reports a negative
        // result.
        assertTrue(AESCodec.IoctrlDec(key, new byte[10], 0) < 0);
    }

    /**
     * Parses a raw advertising record of length-type-data entries: flags, service data and a local
     * name, followed by zero padding.
     */
    @Test
    public void scanRecordGivesTheServiceData() {
        // Each entry's first byte counts its type byte plus its data. So 2 covers 0x01 and 0x06,
        // 12 covers 0x16 and eleven data bytes, and 3 covers 0x09 and HD. The trailing zeros end
        // the record.
        byte[] record = {2, 0x01, 0x06, 12, 0x16, 0x0C, 0x11, '8', '6', '7', '1', '0', '8', '5', '1', 0,
                3, 0x09, 'H', 'D', 0, 0};
        Map<Integer, byte[]> parsed = ScanRecordParser.parse(record);
        byte[] data = ScanRecordParser.getData(parsed);
        // getData returns the eleven data bytes of the 0x16 service-data entry, without the
        // entry's length and type bytes.
        assertEquals("0C11383637313038353100", ScanRecordParser.toHex(data));
        // Dropping every byte outside printable ASCII leaves just the digits carried in the
        // service data.
        assertEquals("86710851", new String(data).replaceAll("[^ -~]", ""));
        assertArrayEquals(new byte[]{'H', 'D'}, parsed.get(0x09));
        // A record with only the flags entry has no service data, so getData gives null.
        assertNull(ScanRecordParser.getData(ScanRecordParser.parse(new byte[]{2, 0x01, 0x06})));
    }

    /**
     * Clicks a view in whichever fragment fills main_container, then settles so the resulting
     * transaction and dialogs are in place before the next step.
     */
    private static void click(FragmentActivityWizard wizard, int id) {
        wizard.getSupportFragmentManager().findFragmentById(R.id.main_container).getView().findViewById(id).performClick();
        settle();
    }

    /** Picks the network in the camera's list and sends its password. */
    private void chooseNetwork(int index, String wifiPassword) {
        // Each call asserts the picker lists HomeNet then Garage, in the order the camera added
        // them. The second call therefore also proves the list came back after the failure dialog.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("HomeNet", "Garage"), Arrays.asList(shadowOf(picker).getItems()).stream()
                .map(CharSequence::toString).collect(java.util.stream.Collectors.toList()));
        shadowOf(picker).clickOnItem(index);
        settle();
        // After the item click, the newest dialog is the network settings dialog that takes the
        // Wi-Fi password.
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) settings.findViewById(R.id.edtWiFiPassword)).setText(wifiPassword);
        settings.findViewById(R.id.btn_ok).performClick();
        settle();
    }

    /**
     * Twenty rounds of 100 ms advance the paused main looper's clock by 2 s in all, so delayed
     * posts run as well as immediate ones.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
