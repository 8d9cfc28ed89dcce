/*
 * Splits one download message into its three header ints and the span of bytes after them. The
 * meaning of value and count depends on the type, so the getters named per type read the same two
 * fields.
 */
package core.protocol.data;

import core.protocol.ioctrl.ByteUtil;

/**
 * One message of a download (message 8): [u32 type][u32 value][u32 count][data...] (little-endian).
 * Types: 16 start (value = duration in seconds, count = packets to come), 15 one data packet
 * (value = percent done, the packet's bytes follow), 22 position (value = seconds into the
 * recording), 20 finished, 21 failed, 19 cancelled, 240 void file, 241 busy, 255 unknown error.
 */
public class DownloadProgress {
    public static final int HEADER_SIZE = 12;
    public static final int TYPE_DATA = 15;
    public static final int TYPE_START = 16;
    public static final int TYPE_FINISHED = 20;
    public static final int TYPE_POSITION = 22;

    private final int type;
    private final int value;
    private final int count;
    private final int dataOffset;
    private final int dataLength;

    /** resp holds at least HEADER_SIZE bytes from offset. */
    public DownloadProgress(byte[] resp, int offset) {
        type = ByteUtil.readInt(resp, offset);
        value = ByteUtil.readInt(resp, offset + 4);
        count = ByteUtil.readInt(resp, offset + 8);
        // Offsets point into resp itself: the packet bytes are not copied, so they stay valid only
        // while the caller keeps resp unchanged.
        dataOffset = offset + HEADER_SIZE;
        // Everything from the header to the end of the array counts as data: with offset 0 and a
        // 1036-byte array, data is 1024 bytes from 12.
        dataLength = resp.length - dataOffset;
    }

    public int getType() {
        return type;
    }

    /** Type 16: the recording's length in seconds. */
    public int getDuration() {
        return value;
    }

    /** Type 16: the number of data packets to come. */
    public int getTotalCount() {
        return count;
    }

    /** Type 15: percent done. */
    public int getPercent() {
        // Same field as getDuration and getPosition; only the type tells which meaning applies.
        return value;
    }

    /** Type 22: seconds into the recording. */
    public int getPosition() {
        return value;
    }

    /** Type 15: where the packet's bytes start in the message. */
    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataLength() {
        return dataLength;
    }
}
