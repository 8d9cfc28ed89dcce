/*
 * Runs three steps in a fixed order when a throwable escapes a thread: log it, append a
 * timestamped trace to the crash file, then arm a one-shot alarm for the restart activity. Only
 * after that does it delegate to the previous handler, which normally ends the process, so nothing
 * placed after that call would run. Each step catches its own failure, so a bad path or a missing
 * alarm service cannot stop the chain.
 */
package core.device;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The handler of uncaught exceptions: appends the stack trace to the crash log, has the restart
 * activity started again a second later, and hands the exception on to the handler that was in
 * place before (which ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final long RESTART_DELAY_MS = 1000;

    private final Context context;
    private final Class<?> restartActivity;
    private final String crashLogPath;
    private final Thread.UncaughtExceptionHandler next;

    /**
     * @param restartActivity the activity to start after a crash, or null for none
     * @param crashLogPath    the file to append to (LogStore.getCrashLogPath()), or null
     * @param next            the handler to hand on to; null = the default handler in place now
     */
    public CrashHandler(Context context, Class<?> restartActivity, Application application,
                        String crashLogPath, Thread.UncaughtExceptionHandler next) {
        // The application context is kept, so intents and system services still work after the
        // crashing activity is gone; a non-null application wins over context.
        this.context = application != null ? application : context.getApplicationContext();
        this.restartActivity = restartActivity;
        this.crashLogPath = crashLogPath;
        // The default is captured now, so if this handler is installed as the default later, next
        // still refers to the earlier handler.
        this.next = next != null ? next : Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), error);
        writeLog(thread, error);
        scheduleRestart();
        // The this check prevents endless recursion when the captured default was already this
        // instance; with no next handler the method simply returns.
        if (next != null && next != this) {
            next.uncaughtException(thread, error);
        }
    }

    private void writeLog(Thread thread, Throwable error) {
        if (crashLogPath == null) {
            return;
        }
        StringWriter trace = new StringWriter();
        PrintWriter writer = new PrintWriter(trace);
        // Locale.US keeps the timestamp's digits and format the same whatever the device locale
        // is.
        writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                + " crash in thread " + thread.getName());
        error.printStackTrace(writer);
        writer.flush();
        // Append mode (true) adds each crash to the file without replacing earlier traces.
        try (FileOutputStream out = new FileOutputStream(crashLogPath, true)) {
            out.write(trace.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + crashLogPath, e);
        }
    }

    private void scheduleRestart() {
        if (restartActivity == null) {
            return;
        }
        try {
            Intent intent = new Intent(context, restartActivity)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarms != null) {
                // RTC (not RTC_WAKEUP) does not wake a sleeping device, so the start can come
                // later than one second.
                alarms.set(AlarmManager.RTC, System.currentTimeMillis() + RESTART_DELAY_MS, pending);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "cannot schedule the restart", e);
        }
    }
}
