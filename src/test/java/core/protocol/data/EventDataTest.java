/*
 * Builds little-endian event-protocol replies by hand and checks what the parsers read from them:
 * the search reply's header and 16-byte records, the download progress packet whose fields depend
 * on its type, and the remove result. It also checks the event file names and display time made
 * from a timestamp.
 */
package core.protocol.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

/** The parsers of the event protocol and the event file names. */
public class EventDataTest {
    /**
     * Writes v least significant byte first, the byte order the parsers read in; putLong does the
     * same over 8 bytes.
     */
    private static void putInt(byte[] b, int off, int v) {
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static void putLong(byte[] b, int off, long v) {
        for (int i = 0; i < 8; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    @Test
    public void searchReplyListsItsWholeEventsInOrder() {
        // A 12-byte header of status, channel and count, then two 16-byte records, each starting
        // with its 8-byte time.
        byte[] resp = new byte[12 + 2 * 16];
        putInt(resp, 0, 1);
        putInt(resp, 4, 2);
        putInt(resp, 8, 2);
        putLong(resp, 12, 1700000000123L);
        // Record offset 8 is read as eventType; for the second record, offset 9 (resp[37]) is read
        // as status.
        resp[20] = 1;
        resp[22] = 2;
        putLong(resp, 28, 1700000600000L);
        resp[36] = 3;
        resp[37] = 1;
        EventSearchResult result = new EventSearchResult(resp);
        assertEquals(1, result.getStatus());
        assertEquals(2, result.getChannel());
        List<EventItem> events = result.getEvents();
        assertEquals(2, events.size());
        assertEquals(1700000000123L, events.get(0).time);
        assertEquals(1, events.get(0).eventType);
        assertEquals(0, events.get(0).status);
        assertEquals(2, events.get(0).channel);
        assertEquals(3, events.get(1).eventType);
        assertEquals(1, events.get(1).status);
        assertFalse(events.get(0).checked);

        // a count beyond the reply's bytes keeps only the whole events
        resp = new byte[12 + 16 + 4];
        putInt(resp, 0, -1);
        putInt(resp, 8, 3);
        // 20 bytes follow the header, which hold one whole 16-byte record and 4 spare bytes, so 1
        // event is kept of the 3 counted.
        result = new EventSearchResult(resp);
        assertEquals(-1, result.getStatus());
        assertEquals(1, result.getEvents().size());
    }

    @Test
    public void downloadProgressFieldsByType() {
        // Type 16 fills duration from bytes 4 to 7 and the total count from bytes 8 to 11.
        byte[] start = new byte[12];
        putInt(start, 0, 16);
        putInt(start, 4, 30);
        putInt(start, 8, 120);
        DownloadProgress p = new DownloadProgress(start, 0);
        assertEquals(16, p.getType());
        assertEquals(30, p.getDuration());
        assertEquals(120, p.getTotalCount());

        // Type 15 reads bytes 4 to 7 as the percent and takes its payload from byte 12 to the end
        // of the array, here 3 bytes.
        byte[] data = new byte[12 + 3];
        putInt(data, 0, 15);
        putInt(data, 4, 42);
        data[12] = 7;
        p = new DownloadProgress(data, 0);
        assertEquals(15, p.getType());
        assertEquals(42, p.getPercent());
        assertEquals(12, p.getDataOffset());
        assertEquals(3, p.getDataLength());
        // A fresh parse of the same packet gives the percent, 42, as its position too.
        assertEquals(42, new DownloadProgress(data, 0).getPosition());
    }

    @Test
    public void removeResultFields() {
        byte[] resp = new byte[16];
        putInt(resp, 0, 0);
        putInt(resp, 4, 1);
        putInt(resp, 8, 2);
        RemoveEventResult r = new RemoveEventResult();
        r.parse(resp, 0);
        assertEquals(0, r.getResult());
        assertEquals(1, r.getFileCount());
        assertEquals(2, r.getDirCount());
    }

    @Test
    public void fileNamesComeFromTheEventTime() {
        // Calendar and the formatter both use the default time zone, so the expected texts hold in
        // any zone, and the leftover milliseconds do not show in any format.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 15, 9, 5, 7);
        long t = c.getTimeInMillis();
        assertEquals("20261215_090507", EventFileNames.getRecordFileName(t));
        assertEquals("20261215_090507.jpg", EventFileNames.getSnapshotFileName(t));
        assertEquals("2026-12-15 09:05:07", EventFileNames.formatTime(t, EventFileNames.DISPLAY_FORMAT));
    }
}
