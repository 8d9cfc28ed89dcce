/*
 * Static helpers that pack and unpack little-endian integers and NUL-terminated UTF-8 text fields
 * in byte arrays. The writers mirror the readers, so writeInt then readInt at the same offset
 * gives the value back, and readLong is built from two readInt calls. No method checks bounds, so
 * an offset too near the end of the array throws ArrayIndexOutOfBoundsException.
 */
package core.protocol.ioctrl;

import java.nio.charset.StandardCharsets;

/**
 * Little-endian reads and writes of the integers in IOCTRL packets and video frame headers, and
 * the NUL-padded text fields of their payloads.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /** The signed 32-bit little-endian integer at buf[off..off+3]. */
    public static int readInt(byte[] buf, int off) {
        // Each byte is masked with 0xFF before shifting so that sign extension cannot spread 1s
        // into the higher bytes. For example, bytes FE FF FF FF give 0xFFFFFFFE, which is -2.
        return (buf[off] & 0xFF)
                | (buf[off + 1] & 0xFF) << 8
                | (buf[off + 2] & 0xFF) << 16
                | (buf[off + 3] & 0xFF) << 24;
    }

    /** The signed 64-bit little-endian integer at buf[off..off+7]. */
    public static long readLong(byte[] buf, int off) {
        // The low word is masked to 32 bits before the OR. Otherwise a negative low word would
        // sign-extend and set all of the upper 32 bits.
        return (readInt(buf, off) & 0xFFFFFFFFL) | ((long) readInt(buf, off + 4)) << 32;
    }

    /** The UTF-8 text of the size-byte field at off, up to its first NUL. */
    public static String readText(byte[] buf, int off, int size) {
        int end = off;
        // Stops at the first NUL or at the end of the field, so a field that fills all size bytes
        // with no NUL is read whole.
        while (end < off + size && buf[end] != 0) {
            end++;
        }
        return new String(buf, off, end - off, StandardCharsets.UTF_8);
    }

    public static void writeInt(byte[] buf, int off, int value) {
        // Each (byte) cast keeps only the low 8 bits of the shifted value, so the sign bits
        // brought in by shifting a negative value are dropped.
        buf[off] = (byte) value;
        buf[off + 1] = (byte) (value >> 8);
        buf[off + 2] = (byte) (value >> 16);
        buf[off + 3] = (byte) (value >> 24);
    }

    public static void writeLong(byte[] buf, int off, long value) {
        for (int i = 0; i < 8; i++) {
            buf[off + i] = (byte) (value >> (8 * i));
        }
    }
}
