/*
 * Thin static wrappers that send info and debug lines to Android's Log under the caller's tag.
 */
package com.velvalia.app02hd;

import android.util.Log;

/** The app's log lines. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
