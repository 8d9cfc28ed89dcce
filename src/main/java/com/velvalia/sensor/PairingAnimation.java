/*
 * Copies the frames of a given AnimationDrawable into a one-shot animation and, on each start,
 * schedules onAnimationFinish on the main looper after the frames' summed duration. The subclass
 * thus learns of the end without watching the drawable. start and stop keep at most one pending
 * callback, and release ends it for good.
 */
package com.velvalia.sensor;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of an AnimationDrawable once and then calls onAnimationFinish (on the main
 * thread). The frames' total duration is the time a pairing may take.
 */
abstract class PairingAnimation extends AnimationDrawable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long duration;
	private final Runnable finish = new Runnable() {
		@Override
		public void run() {
			onAnimationFinish();
		}
	};

	PairingAnimation(AnimationDrawable source) {
		long total = 0;
		// Durations are summed as the frames are copied: 20 frames of 100 ms give a duration of
		// 2000, which is the delay before onAnimationFinish.
		for (int i = 0; i < source.getNumberOfFrames(); i++) {
			addFrame(source.getFrame(i), source.getDuration(i));
			total += source.getDuration(i);
		}
		duration = total;
		setOneShot(true);
	}

	/** The frames have played to the end. */
	abstract void onAnimationFinish();

	/** Plays the frames from the first one. */
	@Override
	public void start() {
		// Removing the pending callback and stopping first makes a second start play again from
		// frame one with a fresh delay, instead of the earlier schedule firing early.
		handler.removeCallbacks(finish);
		super.stop();
		super.start();
		handler.postDelayed(finish, duration);
	}

	@Override
	public void stop() {
		handler.removeCallbacks(finish);
		super.stop();
	}

	/** Stops it for good: no onAnimationFinish comes any more. */
	void release() {
		stop();
		setCallback(null);
	}
}
