/*
 * A one-shot timer: onTick does nothing, and onFinish hides the wizard's loading view unless the
 * activity is finishing. A timer that outlives the wizard therefore leaves the closing screen
 * alone. The tick interval has no effect on the outcome.
 */
package com.velvalia.wizard;

import android.os.CountDownTimer;

/**
 * Waits for a camera connect started from the search results: when the time is up the wizard's
 * loading view is hidden, so the connect's outcome (a dialog or the next page) can be seen.
 */
public class ConnectCountdownTimer extends CountDownTimer {
    private final FragmentActivityWizard wizard;

    public ConnectCountdownTimer(FragmentActivityWizard wizard, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.wizard = wizard;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (!wizard.isFinishing()) {
            wizard.hideLoading();
        }
    }
}
