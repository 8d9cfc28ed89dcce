/*
 * Drives a ProgressDialog from a CountDownTimer. Each tick adds one step to the dialog's current
 * progress, capped at its maximum, and the finish logs the owner and dismisses the dialog if it is
 * still showing. For example, 30000 ms in 1000 ms ticks gives about thirty steps, so the dialog's
 * maximum should match.
 */
package com.velvalia.app02hd;

import android.app.ProgressDialog;
import android.os.CountDownTimer;
import android.util.Log;

/**
 * Counts a PTZ calibration down on a progress dialog: one step per tick, and the dialog is
 * dismissed when the time is up.
 */
public class CalibrationTimer extends CountDownTimer {
    private static final String TAG = "CalibrationTimer";
    private final Object owner;
    private final ProgressDialog progress;

    /**
     * @param owner what started the calibration (for the log)
     * @param totalMs the calibration's length
     * @param tickMs one progress step
     */
    public CalibrationTimer(Object owner, long totalMs, long tickMs, ProgressDialog progress) {
        super(totalMs, tickMs);
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // The cap keeps extra ticks from pushing progress past the maximum.
        progress.setProgress(Math.min(progress.getMax(), progress.getProgress() + 1));
    }

    @Override
    public void onFinish() {
        Log.i(TAG, "calibration done: " + owner);
        // The dialog may already have been dismissed elsewhere.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }
}
