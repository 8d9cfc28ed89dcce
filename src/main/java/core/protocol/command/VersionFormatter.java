/*
 * Unpacks an int into four dotted byte values.
 */
package core.protocol.command;

/** Version numbers packed one part per byte, e.g. 0x01020304, as text. */
public final class VersionFormatter {

    private VersionFormatter() {
    }

    /** The four bytes of the version, highest first, as "a.b.c.d" (0x01020304 → "1.2.3.4"). */
    public static String formatVersion(int version) {
        return ((version >>> 24) & 0xFF) + "." + ((version >>> 16) & 0xFF) + "."
                + ((version >>> 8) & 0xFF) + "." + (version & 0xFF);
    }
}
