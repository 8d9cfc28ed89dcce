/*
 * Holds one access-point record, built either from separate fields or by slicing a raw record at
 * fixed offsets: SSID at 0..31, then one byte each for mode, security, signal and status at
 * 32..35. getString turns one field into display text. The SSID goes through ByteUtil.readText so
 * that its NUL padding is cut off.
 */
package core.protocol.ioctrl;

/**
 * One Wi-Fi access point as a camera reports it: a 36-byte record of ssid[32] (NUL-padded),
 * mode, enctype (security), signal (0..100) and status (1 = the camera is on it).
 */
public class WifiApInfo {
    /** Bytes in one record. */
    private static final int ENTRY_SIZE = 36;

    /** The SSID, 32 bytes NUL-padded. */
    public byte[] ssidBytes;
    /** Mode (infrastructure / ad hoc). */
    public byte mode;
    /** Security: 0 invalid, 1 none, 2 WEP, 3 WPA TKIP, 4 WPA AES, 5 WPA2 TKIP, 6 WPA2 AES. */
    public byte enctype;
    /** Signal strength in percent. */
    public byte rssi;
    /** 1 = connected. */
    public byte status;

    public WifiApInfo(byte[] ssid, byte mode, byte enctype, byte signal, byte status) {
        this.ssidBytes = new byte[32];
        // Copies at most 32 bytes. A longer SSID is cut at 32 bytes, and a shorter one leaves the
        // rest of the array as NUL padding.
        System.arraycopy(ssid, 0, this.ssidBytes, 0, Math.min(ssid.length, 32));
        this.mode = mode;
        this.enctype = enctype;
        this.rssi = signal;
        this.status = status;
    }

    /** Reads one record (getEntrySize() bytes, or fewer: the missing fields stay 0). */
    public WifiApInfo(byte[] rawRecord) {
        this.ssidBytes = new byte[32];
        // A record shorter than 32 bytes fills only its own length of the SSID. field() returns 0
        // for any offset past the record's end, so a 33-byte record takes mode from byte 32 and
        // gets 0 for the other three fields.
        System.arraycopy(rawRecord, 0, ssidBytes, 0, Math.min(rawRecord.length, 32));
        this.mode = field(rawRecord, 32);
        this.enctype = field(rawRecord, 33);
        this.rssi = field(rawRecord, 34);
        this.status = field(rawRecord, 35);
    }

    public static int getEntrySize() {
        return ENTRY_SIZE;
    }

    /** Field i of the record as text: 0 the SSID, 1 mode, 2 security, 3 signal, 4 status. */
    public String getString(int index) {
        // The byte fields are signed, so they print as Java bytes. For example, a stored signal of
        // 100 prints as "100".
        switch (index) {
            case 0:
                return ByteUtil.readText(ssidBytes, 0, ssidBytes.length);
            case 1:
                return String.valueOf(mode);
            case 2:
                return String.valueOf(enctype);
            case 3:
                return String.valueOf(rssi);
            case 4:
                return String.valueOf(status);
            default:
                // Any index outside 0..4 gives empty text instead of an exception.
                return "";
        }
    }

    private static byte field(byte[] record, int offset) {
        return offset < record.length ? record[offset] : 0;
    }
}
