// Stand-in Bluetooth camera (a device) for the Bluetooth setup under Robolectric, built on its Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.decoder.util.AESCodec;
import com.velvalia.wizard.BleUuids;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A plain stand-in Bluetooth camera for runs under Robolectric (its Bluetooth shadows). It advertises
 * the setup service data (UUID 0x110C, "86710851\0"), and on a GATT connection serves the setup
 * service: the session key (new per connection), its DID and one record per Wi-Fi network it sees,
 * as encrypted packets. It takes the set-Wi-Fi write (joined only with that network's password; the
 * record read back says so), the password change (old password must match) and the save command.
 */
public class BleStandInCamera {
    /** IOCTRL types of the packets (request N, answer N+1, as over P2P). */
    static final int DID_ANSWER = 6;
    /**
     * The types are checked against each packet's header when it is decrypted, so a write with a
     * different type is ignored.
     */
    static final int WIFI_RECORD = 28;
    static final int SET_WIFI = 29;
    static final int SET_PASSWORD = 21;
    static final int SAVE_SETUP = 79;

    /** A network the camera sees, with the password that joins it. */
    static class Network {
        final String ssid;
        final int mode;
        final int enctype;
        final int signal;
        final String password;

        Network(String ssid, int mode, int enctype, int signal, String password) {
            this.ssid = ssid;
            this.mode = mode;
            this.enctype = enctype;
            this.signal = signal;
            this.password = password;
        }
    }

    private final String address;
    private final String name;
    private final String did;
    /**
     * Not final: a set-password write with the right old password replaces it.
     */
    private String password;
    private final List<Network> networks = new ArrayList<>();
    private String joinedSsid;
    private int saveCount;
    /**
     * Refilled with random bytes on each GATT connection, so every packet is encrypted under that
     * connection's key.
     */
    private byte[] key = new byte[16];

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic keyCharacteristic;
    private final BluetoothGattCharacteristic passwordCharacteristic;
    /**
     * Index i here belongs to networks index i; refresh pairs the two lists by position.
     */
    private final List<BluetoothGattCharacteristic> networkCharacteristics = new ArrayList<>();

    public BleStandInCamera(String address, String name, String did, String password) {
        this.address = address;
        this.name = name;
        this.did = did;
        this.password = password;
        service = new BluetoothGattService(UUID.fromString(BleUuids.SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        passwordCharacteristic = characteristic(BleUuids.PASSWORD);
        // Unlike the characteristics made by characteristic(), the key can only be read, never
        // written.
        keyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.SESSION_KEY),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(passwordCharacteristic);
        service.addCharacteristic(keyCharacteristic);
    }

    /** Adds a network the camera sees (mode, enctype and signal 1..100 as in the AP records). */
    public BleStandInCamera addNetwork(String ssid, int mode, int enctype, int signal, String networkPassword) {
        networks.add(new Network(ssid, mode, enctype, signal, networkPassword));
        // Network i gets a UUID made of the prefix, i in lowercase hex and the service UUID from
        // its ninth character on; for example the eleventh network uses "a".
        BluetoothGattCharacteristic c = characteristic(String.format("%s%x%s", BleUuids.WIFI_NETWORK_PREFIX,
                networkCharacteristics.size(), BleUuids.SERVICE.substring(8)));
        networkCharacteristics.add(c);
        service.addCharacteristic(c);
        return this;
    }

    /**
     * Starts advertising: the scan result waits in the phone's LE scanner (a scan whose filter
     * matches gets it), and a GATT connection to this address reaches this camera.
     */
    public void advertise(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // From now on a connectGatt to this address calls onNewGattConnection instead of reaching
        // a real device.
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement());
        // Reported with an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0L));
    }

    /** The camera password (security code) it has now. */
    public String getPassword() {
        return password;
    }

    /** The network it joined, null until a set-Wi-Fi with the right password. */
    public String getJoinedSsid() {
        return joinedSsid;
    }

    /** How many save commands it received. */
    public int getSaveCount() {
        return saveCount;
    }

    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Advertising data is a chain of length-type-value structures whose length byte counts the
        // type byte plus the value; this first one is the flags structure.
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] data = "86710851\0".getBytes(StandardCharsets.US_ASCII);
        // Service data with a 16-bit UUID: one type byte and two UUID bytes, low byte first (0x0C,
        // 0x11 for 0x110C), then the payload.
        out.write(3 + data.length);
        out.write(0x16);
        out.write(0x0C);
        out.write(0x11);
        out.write(data, 0, data.length);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The complete local name, so the scan shows the name given to the constructor.
        out.write(1 + nameBytes.length);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        // The key changes before refresh, so every value served on this connection is encrypted
        // with it.
        new SecureRandom().nextBytes(key);
        refresh();
        shadowGatt.addDiscoverableService(service);
        // The app's callback is taken before it is replaced, so the wrapper below can forward each
        // event to it.
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        Handler handler = new Handler(Looper.getMainLooper());
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // a real stack reports connection changes later, never inside connect/disconnect
                handler.post(() -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Copied before handling, because refresh overwrites the characteristic's value.
                byte[] packet = c.getValue() == null ? null : c.getValue().clone();
                if (c == passwordCharacteristic) {
                    // the write is confirmed with the value written; the camera then acts on it
                    app.onCharacteristicWrite(g, c, status);
                    onPasswordWrite(packet);
                } else {
                    // Here the camera acts first, so the app's write confirmation already sees the
                    // refreshed record with the joined flag.
                    if (networkCharacteristics.contains(c)) {
                        onSetWifi(packet);
                    }
                    app.onCharacteristicWrite(g, c, status);
                }
            }
        });
        // Posted to the main looper, so the connection is reported only after connectGatt has
        // returned.
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /** The characteristics' values from the camera's state. */
    private void refresh() {
        // The key is served in plain bytes while everything else is encrypted with it; refresh
        // runs after every write, so reads always show the current state.
        keyCharacteristic.setValue(key.clone());
        passwordCharacteristic.setValue(encrypt(DID_ANSWER, padded(did, 32)));
        for (int i = 0; i < networks.size(); i++) {
            networkCharacteristics.get(i).setValue(encrypt(WIFI_RECORD, record(networks.get(i))));
        }
    }

    private byte[] record(Network n) {
        // 36 bytes: the SSID padded to 32, then mode, enctype and signal (1 to 100 fits in a
        // byte), and at byte 35 a flag that is 1 only for the joined network.
        byte[] r = new byte[36];
        byte[] ssid = padded(n.ssid, 32);
        System.arraycopy(ssid, 0, r, 0, 32);
        r[32] = (byte) n.mode;
        r[33] = (byte) n.enctype;
        r[34] = (byte) n.signal;
        r[35] = (byte) (n.ssid.equals(joinedSsid) ? 1 : 0);
        return r;
    }

    /** ssid[32] | password[32] | mode | enctype | reserved[2]: joins when the password is that network's. */
    private void onSetWifi(byte[] packet) {
        byte[] msg = decrypt(packet, SET_WIFI);
        // 66 bytes cover SSID, password, mode and enctype; the two reserved bytes need not be
        // present.
        if (msg != null && msg.length >= 66) {
            String ssid = text(msg, 0, 32);
            String pwd = text(msg, 32, 32);
            // Cleared before the search, so a write with a wrong password also undoes an earlier
            // join.
            joinedSsid = null;
            for (Network n : networks) {
                if (n.ssid.equals(ssid) && n.password.equals(pwd)) {
                    joinedSsid = ssid;
                }
            }
        }
        // Runs even for a packet that could not be decrypted, so the values are re-encrypted
        // either way.
        refresh();
    }

    /** old[32] | new[32] changes the password when old is the current one; 79 saves the setup. */
    private void onPasswordWrite(byte[] packet) {
        if (packet != null && packet.length >= 16) {
            // The type is read little-endian from the first four bytes as written, and decrypt
            // accepts the packet only if the decrypted header has the same type.
            int type = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF) << 16 | (packet[3] & 0xFF) << 24;
            byte[] msg = decrypt(packet, type);
            // A wrong old password leaves the password as it is; the save command needs any
            // payload that decrypts, with no length check.
            if (msg != null && type == SET_PASSWORD && msg.length >= 64 && text(msg, 0, 32).equals(password)) {
                password = text(msg, 32, 32);
            } else if (msg != null && type == SAVE_SETUP) {
                saveCount++;
            }
        }
        refresh();
    }

    private byte[] encrypt(int type, byte[] msg) {
        // The output is 16 bytes longer than the message: a 16-byte header precedes the payload,
        // and decrypt skips those bytes.
        byte[] out = new byte[msg.length + 16];
        AESCodec.IoctrlEnc(key, type, msg, out);
        return out;
    }

    /** The payload of a packet of that type, or null. */
    private byte[] decrypt(byte[] packet, int type) {
        if (packet == null) {
            return null;
        }
        // Decrypted into a copy, so the caller's packet keeps the bytes as written.
        byte[] buf = packet.clone();
        int length = AESCodec.IoctrlDec(key, buf, 0);
        int packetType = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8 | (buf[2] & 0xFF) << 16 | (buf[3] & 0xFF) << 24;
        // A negative length means decryption failed; a matching type is also required before the
        // payload is returned.
        if (length < 0 || packetType != type) {
            return null;
        }
        return Arrays.copyOfRange(buf, 16, 16 + length);
    }

    private static byte[] padded(String s, int size) {
        byte[] b = new byte[size];
        byte[] src = s.getBytes(StandardCharsets.UTF_8);
        // Longer strings are cut at size bytes; shorter ones are followed by zero bytes.
        System.arraycopy(src, 0, b, 0, Math.min(src.length, size));
        return b;
    }

    private static String text(byte[] b, int off, int size) {
        int end = off;
        // Stops at the first zero byte or after size bytes, whichever comes first.
        while (end < off + size && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }
}
