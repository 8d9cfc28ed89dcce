/*
 * Shows a short toast using the application context, posting it to the main looper so callers on
 * any thread can use it.
 */
package com.velvalia.app02hd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Tells the user about a failure or a result, as a toast, from any thread. */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    public static void show(Context context, String message) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }
}
