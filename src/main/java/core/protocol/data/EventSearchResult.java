/*
 * Reads the header of an event search reply and builds one EventItem for each whole 16-byte entry
 * that follows.
 */
package core.protocol.data;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import core.protocol.ioctrl.ByteUtil;

/**
 * The camera's answer to an event search (message 11): [i32 status][u32 channel][u32 count] and
 * count events of EventItem.SIZE bytes (little-endian). Status -1 = the camera is busy, 1 = this
 * is the last page, 0 = more events follow after the last one listed.
 */
public class EventSearchResult {
    public static final int HEADER_SIZE = 12;

    private final int status;
    private final int channel;
    /**
     * A synchronized list, so single add or remove calls from other threads are serialized;
     * iterating still needs a lock on the list.
     */
    private final List<EventItem> events = Collections.synchronizedList(new LinkedList<EventItem>());

    /** resp holds at least HEADER_SIZE bytes; entries beyond its end are left out. */
    public EventSearchResult(byte[] resp) {
        status = ByteUtil.readInt(resp, 0);
        channel = ByteUtil.readInt(resp, 4);
        int count = ByteUtil.readInt(resp, 8);
        // Stops at the count or at the last whole entry: a 44-byte reply holds 12 + 2 × 16, so
        // count 5 still gives two events; a count read as zero or below gives none.
        for (int i = 0; i < count && HEADER_SIZE + (i + 1) * EventItem.SIZE <= resp.length; i++) {
            events.add(new EventItem(resp, HEADER_SIZE + i * EventItem.SIZE));
        }
    }

    public int getStatus() {
        return status;
    }

    public int getChannel() {
        return channel;
    }

    /** The events of this page, in the camera's order (oldest first); a list the caller may change. */
    public List<EventItem> getEvents() {
        // The list itself, not a copy: changes the caller makes, such as removing events, show in
        // this result.
        return events;
    }
}
