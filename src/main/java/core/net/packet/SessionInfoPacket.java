/*
 * Reads the first three little-endian ints of a session info packet at a given offset and keeps
 * them as immutable fields.
 */
package core.net.packet;

import core.protocol.ioctrl.ByteUtil;

/**
 * The session info a camera sends as message 101, SIZE bytes (little-endian): u32 sessions open
 * on the camera @0, u32 sessions it allows @4, u32 reason @8 (0 = accepted; 3 or more = the
 * camera is full), the rest reserved.
 */
public class SessionInfoPacket {
    /** Bytes of the packet. */
    public static final int SIZE = 32;

    private final int sessionCount;
    private final int maxSessions;
    private final int reason;

    /** Reads the packet at off of data, which must hold SIZE bytes from there. */
    public SessionInfoPacket(byte[] data, int off) {
        // Only the first 12 of the SIZE bytes are read; the reserved rest is skipped, so data must
        // hold at least 12 bytes from off.
        sessionCount = ByteUtil.readInt(data, off);
        maxSessions = ByteUtil.readInt(data, off + 4);
        reason = ByteUtil.readInt(data, off + 8);
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    /** 0 = accepted; 3 or more = refused because the camera has no session left. */
    public int getReason() {
        return reason;
    }
}
