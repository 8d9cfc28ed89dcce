/*
 * Checks three small readers of the live view. SessionInfoPacket reads at an offset inside a
 * larger buffer, FlashStatus gives -1 for an empty payload, and ByteFormatter uses decimal units
 * or binary ones depending on its flag.
 */
package core.net.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The live view's packet rules: session info (101), flash status (193), the info line's byte counts. */
public class LiveViewPacketTest {
    @Test
    public void packetsAreReadAndByteCountsFormatted() {
        // The packet starts at offset 2, so data[2], data[6] and data[10] are the first three
        // 4-byte fields relative to that offset.
        byte[] data = new byte[SessionInfoPacket.SIZE + 2];
        data[2] = 2;
        data[6] = 4;
        data[10] = 3;
        SessionInfoPacket p = new SessionInfoPacket(data, 2);
        assertEquals(2, p.getSessionCount());
        assertEquals(4, p.getMaxSessions());
        assertEquals(3, p.getReason());

        FlashStatus flash = new FlashStatus();
        flash.parse(new byte[] {1});
        assertEquals(1, flash.getState());
        flash.parse(new byte[0]);
        assertEquals(-1, flash.getState());

        assertEquals("999 B", ByteFormatter.format(999, true));
        // With true the divisor is 1000, so 1500 gives "1.5 KB", while false gives binary units
        // such as "MiB".
        assertEquals("1.5 KB", ByteFormatter.format(1500, true));
        assertEquals("2.0 MiB", ByteFormatter.format(2 * 1024 * 1024, false));
    }
}
