/*
 * Keeps one shared crash log file and a byte offset into it marking what was already reported.
 * init chooses the file, buildReport reads from the offset to the current end and puts app and
 * phone details in front, and reset moves the offset to the end, so a report built after reset
 * holds only newer lines. All methods are synchronized on the one instance, so file and offset
 * change together.
 */
package core.device.support;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The app's crash log, "logs/crash.log" under the folder given to init (CrashHandler appends to
 * it), and the bug reports made from it: each report holds what was logged since the last reset.
 */
public class LogStore {
    private static final String TAG = "LogStore";
    private static LogStore instance;

    /**
     * Null until init; the other methods treat null as no log.
     */
    private File crashLog;
    /** Bytes of the crash log already reported. */
    private long reportedOffset;

    private LogStore() {
    }

    public static synchronized LogStore getInstance() {
        if (instance == null) {
            instance = new LogStore();
        }
        return instance;
    }

    /** Keeps the log in dir/logs (made if missing); returns this store. */
    public synchronized LogStore init(String dir) {
        File logDir = new File(dir, "logs");
        // A failed mkdirs is only logged; the path is still kept, and buildReport later finds no
        // file.
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            Log.w(TAG, "cannot make " + logDir);
        }
        File log = new File(logDir, "crash.log");
        // Calling init again with the same folder keeps the offset, so text already reported is
        // not reported again; a different folder starts at 0.
        if (!log.equals(crashLog)) {
            crashLog = log;
            reportedOffset = 0;
        }
        return this;
    }

    /** The file CrashHandler appends to; null before init. */
    public synchronized String getCrashLogPath() {
        return crashLog == null ? null : crashLog.getPath();
    }

    /**
     * A report: app name and version, the phone, and what the crash log gained since the last
     * reset. Null when nothing new was logged.
     */
    public synchronized StringBuilder buildReport(String appName, String version) {
        // Nothing new when the file is missing or has not grown past the offset: length 500 with
        // offset 500 gives null.
        if (crashLog == null || !crashLog.isFile() || crashLog.length() <= reportedOffset) {
            return null;
        }
        StringBuilder report = new StringBuilder()
                .append(appName).append(" V").append(version).append('\n')
                .append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append('\n');
        try (RandomAccessFile file = new RandomAccessFile(crashLog, "r")) {
            // The new part is read whole: length 800 with offset 500 gives a 300-byte buffer
            // filled from byte 500.
            byte[] bytes = new byte[(int) (file.length() - reportedOffset)];
            file.seek(reportedOffset);
            file.readFully(bytes);
            report.append(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + crashLog, e);
            // A read error gives null like an empty log, and the offset stays where it was.
            return null;
        }
        return report;
    }

    /** Marks everything logged so far as reported. */
    public synchronized void reset() {
        // Takes the file's length now; without init the offset goes back to 0.
        reportedOffset = crashLog == null ? 0 : crashLog.length();
    }
}
