/*
 * Decodes one 16-byte event entry of the search reply into public fields the list screen reads and
 * changes.
 */
package core.protocol.data;

import core.protocol.ioctrl.ByteUtil;

/**
 * One recorded event of a camera, as the event search reply lists it: its time (milliseconds
 * since the epoch, the key of its files and of the requests about it), type, status and channel,
 * plus the list's tick mark.
 */
public class EventItem {
    /** The size of one event in the search reply. */
    public static final int SIZE = 16;

    /** Event time, milliseconds since the epoch. */
    public long time;
    /** 0 all, 1 motion, 2 I/O alarm, 3 video lost, 4 video resume, 5 SD fault. */
    public byte eventType;
    /** 0 = normal; any other value is drawn grey. */
    public int status;
    public int channel;
    /** Ticked in the list's delete mode. */
    public boolean checked;

    /** Parses one entry: [u64 time][u8 type][u8 status][u8 channel][u8 0][u32 length in seconds], little-endian. */
    public EventItem(byte[] buf, int off) {
        // The u64 is kept as read, with no unit conversion here.
        time = ByteUtil.readLong(buf, off);
        // The type stays a signed byte while status and channel are masked to 0..255; byte off +
        // 11 and the length at off + 12 are not read.
        eventType = buf[off + 8];
        status = buf[off + 9] & 0xFF;
        channel = buf[off + 10] & 0xFF;
    }
}
