/*
 * Reads a remove-event reply at an offset into the result code and the two counts.
 */
package core.protocol.data;

import core.protocol.ioctrl.ByteUtil;

/**
 * The camera's answer to removing one event (message 109): [i32 result][u32 files][u32 dirs]
 * [u32 reserved] (little-endian). Result 0 = removed.
 */
public class RemoveEventResult {
    public static final int SIZE = 16;

    /**
     * Stays -1 until parse runs, so an unparsed reply never reads as removed.
     */
    private int result = -1;
    private int fileCount;
    private int dirCount;

    /** Reads SIZE bytes from offset. */
    public void parse(byte[] buf, int offset) {
        result = ByteUtil.readInt(buf, offset);
        fileCount = ByteUtil.readInt(buf, offset + 4);
        // The reserved u32 at offset + 12 is skipped.
        dirCount = ByteUtil.readInt(buf, offset + 8);
    }

    public int getResult() {
        return result;
    }

    /** Files removed. */
    public int getFileCount() {
        return fileCount;
    }

    /** Folders removed. */
    public int getDirCount() {
        return dirCount;
    }
}
