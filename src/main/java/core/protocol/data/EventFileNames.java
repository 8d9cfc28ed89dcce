/*
 * Formats an event time with SimpleDateFormat into file names and display text.
 */
package core.protocol.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The names of an event's files on the phone and its time as text, all from the event time. */
public class EventFileNames {
    public static final String DISPLAY_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FILE_FORMAT = "yyyyMMdd_HHmmss";

    /** The recording's file name without extension, e.g. "20261215_162700". */
    public static String getRecordFileName(long time) {
        // Recording and snapshot of the same event share this base name, so each can be found from
        // the other's time.
        return formatTime(time, FILE_FORMAT);
    }

    /** The event snapshot's file name, e.g. "20261215_162700.jpg". */
    public static String getSnapshotFileName(long time) {
        return formatTime(time, FILE_FORMAT) + ".jpg";
    }

    /** time (milliseconds since the epoch) in local time with a SimpleDateFormat pattern. */
    public static String formatTime(long time, String format) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII, and the phone's default time zone applies.
        return new SimpleDateFormat(format, Locale.US).format(new Date(time));
    }
}
