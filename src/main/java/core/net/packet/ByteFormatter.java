/*
 * Scales a byte count to the largest unit up to tera and prints it with one decimal.
 */
package core.net.packet;

import java.util.Locale;

/** Byte counts as text: "512 B", "1.5 KB", "2.0 MB". */
public final class ByteFormatter {
    private ByteFormatter() {
    }

    /**
     * @param si true: units of 1000 (KB, MB, GB); false: units of 1024 (KiB, MiB, GiB)
     */
    public static String format(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the unit power: 1536 with si false gives a log ratio near 1.06, exp 1 and "1.5
        // KiB"; counts below the unit, negatives included, returned early.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Capped so charAt stays within "KMGT".
        exp = Math.min(exp, 4);
        String prefix = "KMGT".charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
