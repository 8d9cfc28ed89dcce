/*
 * Lays out the fixed 68-byte set-Wi-Fi record. The SSID and password are copied into 32-byte slots
 * at offsets 0 and 32 and cut at 32 bytes, mode and security go in bytes 64 and 65, and bytes
 * 66..67 stay 0. Shorter strings stay NUL-padded because a new array starts zeroed.
 */
package core.protocol.ioctrl;

/**
 * The set-Wi-Fi record the camera takes over Bluetooth (sent as IOCTRL type 29, encrypted by the
 * packet codec): ssid[32] | password[32] | mode | enctype | reserved[2], strings NUL padded.
 */
public final class WifiSetRecord {
    /** Bytes in a set-Wi-Fi record. */
    public static final int RECORD_SIZE = 68;

    private WifiSetRecord() {
    }

    public static byte[] build(byte[] ssid, int mode, int enctype, byte[] password) {
        byte[] record = new byte[RECORD_SIZE];
        System.arraycopy(ssid, 0, record, 0, Math.min(ssid.length, 32));
        System.arraycopy(password, 0, record, 32, Math.min(password.length, 32));
        // Only the low 8 bits of mode and enctype are kept.
        record[64] = (byte) mode;
        record[65] = (byte) enctype;
        return record;
    }
}
