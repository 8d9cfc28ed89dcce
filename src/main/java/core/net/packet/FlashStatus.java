/*
 * Keeps the state byte of the last flash status payload parsed.
 */
package core.net.packet;

/** The flash light status a camera sends as message 193: [u8 state] (1 = on, 0 = off). */
public class FlashStatus {
    private int state = -1;

    /** Reads the state; an empty payload leaves it -1 (unknown). */
    public void parse(byte[] data) {
        // Read unsigned, so 0xFF gives 255, not -1; null or empty data gives -1.
        state = data != null && data.length >= 1 ? data[0] & 0xFF : -1;
    }

    /** 1 = on, 0 = off, -1 = unknown. */
    public int getState() {
        return state;
    }
}
