/*
 * Walks a raw advertisement structure by structure into a map keyed by AD type. It also offers a
 * lookup of the 16-bit service data and a hex formatter for logs. All methods are static and keep
 * no state.
 */
package com.velvalia.wizard;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a raw BLE advertisement (scan record) into its AD structures: [length][type][data...].
 */
public class ScanRecordParser {
    /** AD type "Service Data - 16-bit UUID": the UUID (little endian) then the data. */
    public static final int SERVICE_DATA_16BIT = 0x16;

    /** AD type -> its data (without length and type bytes); null when scanRecord is null. */
    public static Map<Integer, byte[]> parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        Map<Integer, byte[]> records = new HashMap<>();
        int pos = 0;
        while (pos < scanRecord.length) {
            // Bytes 02 01 06 03 16 ... give length 2, type 1 and data {06}, and the next structure
            // starts at pos 3. A zero length (padding after the last structure) or a structure
            // that runs past the array ends the walk, keeping what was read so far.
            int length = scanRecord[pos] & 0xFF;
            if (length == 0 || pos + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[pos + 1] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, pos + 2, data, 0, data.length);
            // When a type occurs twice, only its last data is kept.
            records.put(type, data);
            pos += 1 + length;
        }
        return records;
    }

    /** The 16-bit service data structure, UUID included (little endian), or null if there is none. */
    public static byte[] getData(Map<Integer, byte[]> records) {
        return records.get(SERVICE_DATA_16BIT);
    }

    /** Upper-case hex of data, two digits per byte; null for null. */
    public static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0xFF turns negative bytes into 0..255, so 0xFF prints "FF" rather than a
            // sign-extended value; {0x0A, (byte) 0xFF} gives "0AFF".
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
