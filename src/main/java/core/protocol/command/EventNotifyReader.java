/*
 * Wraps one notification payload and reads its event type when asked; parse must run before
 * getEventType gives anything but -1, and each parse call reads the type again.
 */
package core.protocol.command;

import core.protocol.ioctrl.ByteUtil;

/**
 * Reads the payload of an event notification (IOCTRL message 12): u32 channel @0, u32 event type
 * @4 (0 all, 1 motion, 2 I/O alarm, 3 video lost, 4 video resume, 5 SD fault), u64 time in
 * seconds @8, little-endian.
 */
public class EventNotifyReader {
    /** Bytes up to and including the event type. */
    private static final int MIN_SIZE = 8;

    private final byte[] data;
    private int eventType = -1;

    public EventNotifyReader(byte[] data) {
        this.data = data;
    }

    /** Reads the payload; false (event type -1) when it is too short. */
    public boolean parse() {
        // MIN_SIZE covers channel and type only, so an 8-byte payload parses though it carries no
        // time; 7 bytes fail.
        if (data == null || data.length < MIN_SIZE) {
            eventType = -1;
            return false;
        }
        // Channel and time are not read, only the type at offset 4.
        eventType = ByteUtil.readInt(data, 4);
        return true;
    }

    /** The event type read by parse(), -1 before or when the payload was too short. */
    public int getEventType() {
        return eventType;
    }
}
