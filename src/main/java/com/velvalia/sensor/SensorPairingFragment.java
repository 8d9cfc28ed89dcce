/*
 * Runs the pairing screen for the type of FragmentActivitySensorSetup.currentSensor: it plays an
 * animation for that type, shows a counter from 0 to 30, and switches to a failure view when the
 * PairingAnimation calls onAnimationFinish. onCreateView finds the views and reads the type.
 * onActivityCreated then builds the PairingAnimation and calls restartPairing, which starts the
 * CountdownTimer and both animations. The failure view shows a repair image; tapping it restarts
 * the cycle and sends action 8 to the host. onPause stops the timer and animations and releases
 * the PairingAnimation.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.app02hd.CountdownTimer;
import com.velvalia.wizard.SensorSelectListener;

import device.sensor.model.SensorInfo;

public class SensorPairingFragment extends Fragment implements CountdownTimer.CountdownListener {
	private SensorSelectListener listener = null;
	private RelativeLayout progressLayout;
	/**
	 * The AnimationDrawable last started on sensorTypeImage, kept so onPause can stop it.
	 */
	private AnimationDrawable currentAnimation = null;
	private ImageView sensorTypeImage;
	private ImageView repairImage;
	private ImageView progressImage;
	/**
	 * Stays null until initPairingAnimation runs; restartPairing calls start on it, so it must be
	 * assigned first.
	 */
	private PairingAnimation pairingAnimation = null;
	private TextView statusText;
	private TextView tipsText;
	private TextView progressCounterText;
	/**
	 * Receives this fragment as its listener, so each tick calls onTick.
	 */
	private CountdownTimer countdownTimer = new CountdownTimer(this);
	private byte sensorType;
	/**
	 * The value shown in progressCounterText. restartPairing resets it to 0.
	 */
	private int counter = 0;

	private View.OnClickListener repairClickListener = v -> {
            // The screen is put back into its pairing state before the host is told about the
            // retry.
            restartPairing();

            Bundle bundle = new Bundle();
            bundle.putInt("action", 8);
            listener.onSensorSelected(bundle);
        };

	public SensorPairingFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initPairingAnimation();
	}

    private void initPairingAnimation() {
        // The cast requires the resource to be an animation drawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_sensor_pairing);

        pairingAnimation = new PairingAnimation(animationDrawable) {
            @Override
            void onAnimationFinish() {
                // By the time this callback fires the field is already assigned, because it is set
                // before restartPairing starts the animation.
                pairingAnimation.stop();
                showPairingFailed();
            }
        };
        // Attached before restartPairing, which starts this animation.
        progressImage.setImageDrawable(pairingAnimation);
        restartPairing();
    }

    // Sensor types: 17 PIR, 16 magnet, 38 power switch, 37 siren, 55 smoke, 22 remote,
    // 40 door chime, 21/26 buttons, 56 water leak, 27 smart pane
    private void setSensorImage() {
        // A type with no branch keeps the drawable the image already holds.
        if (sensorType == 17) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir));
        } else if (sensorType == 16) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag));
        } else if (sensorType == SensorInfo.TYPE_POWER_SWITCH) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch));
        } else if (sensorType == SensorInfo.TYPE_SIREN) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren));
        } else if (sensorType == 55) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke));
        } else if (sensorType == 22) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote));
        } else if (sensorType ==  40) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_door_chime));
        } else if (sensorType == 21 || sensorType == 26) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_button));
        } else if (sensorType == 56) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_water_leak));
        } else if (sensorType == 27) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smart_pane));
        }
    }

    /**
     * Types 21, 26, 56 and 27 have no branch here, so they keep the animation set by
     * setSensorImage. Type 40 reuses its normal animation.
     */
    private void showPairingFailed() {
        progressLayout.setVisibility(View.INVISIBLE);
        repairImage.setVisibility(View.VISIBLE);

        if (sensorType == 17) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_pir_repair));
        } else if (sensorType == 16) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_mag_repair));
        } else if (sensorType == SensorInfo.TYPE_POWER_SWITCH) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_power_switch_repair));
        } else if (sensorType == SensorInfo.TYPE_SIREN) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_siren_repair));
        } else if (sensorType == 55) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_smoke_repair));
        } else if (sensorType == 22) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_remote_repair));
        } else if (sensorType ==  40) {
            sensorTypeImage.setImageDrawable(getResources().getDrawable(R.drawable.animation_sensor_door_chime));
        }

        // Starts whatever drawable the image now holds; the cast requires it to be an
        // AnimationDrawable.
        currentAnimation = (AnimationDrawable) sensorTypeImage.getDrawable();
        currentAnimation.start();

        // Each text view is updated only if the layout supplied it.
        if (statusText != null) {
            statusText.setText(getString(R.string.pairringNotComplete));
        }

        if (tipsText != null) {
            tipsText.setText(getString(R.string.pairringNotCompleteTips));
        }
    }

	private void restartPairing() {
        // Stopping before starting means a repeat call, such as a repair tap, leaves one running
        // timer.
        countdownTimer.stop();

        countdownTimer.start(1000);
        counter = 0;

        repairImage.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.VISIBLE);

        setSensorImage();
        currentAnimation = (AnimationDrawable) sensorTypeImage.getDrawable();
        currentAnimation.start();

        if (statusText != null) {
            statusText.setText(getString(R.string.pairringWaitingTips));
        }

        if (tipsText != null) {
            tipsText.setText(getString(R.string.pairringTips));
        }

        // Started last; when it finishes, onAnimationFinish switches to the failure view.
        pairingAnimation.start();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.setting_sensor_pairring, container, false);

		progressLayout = rootView.findViewById(R.id.rlPairingProgressStatus);
		progressImage = rootView.findViewById(R.id.iv_pairring_progress);
		repairImage = rootView.findViewById(R.id.ivPairingRepair);
		sensorTypeImage = rootView.findViewById(R.id.iv_pairingSensorType);
        statusText = rootView.findViewById(R.id.pairingStatus);
		tipsText = rootView.findViewById(R.id.pairingTips);
		progressCounterText = rootView.findViewById(R.id.tv_pairring_progress);

		// Hidden with GONE at first; restartPairing later uses INVISIBLE, which keeps the image's
		// space.
		repairImage.setVisibility(View.GONE);
		repairImage.setOnClickListener(repairClickListener);

		// Read once per view creation, so a later change to currentSensor.type is not shown.
		sensorType = FragmentActivitySensorSetup.currentSensor.type;

		setSensorImage();
		return rootView;
	}

	@Override
	public void onTick() {
		if (progressCounterText != null) {
			if (counter > 30) {
				countdownTimer.stop();
				return;
			}
		
			if(counter <= 30) {
				progressCounterText.setText(String.valueOf(counter));
				counter++;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// onResume starts nothing again; only a repair tap calls restartPairing after this.
		super.onPause();

		if (countdownTimer != null) {
			countdownTimer.stop();
		}

		if (currentAnimation != null) {
			currentAnimation.stop();
		}

		if (pairingAnimation != null) {
			pairingAnimation.stop();
			pairingAnimation.release();
		}
	}

	@Override
	public void onAttach(Context ctx) {
		if (ctx instanceof Activity) {
			// The host must be a FragmentActivitySensorSetup, or the cast throws.
			listener = (FragmentActivitySensorSetup) ctx;
		}

		super.onAttach(ctx);
	}

	@Override
	public void onAttach(Activity myActivity) {
		// Below API 23 this variant sets the listener too.
		if (Build.VERSION.SDK_INT < 23) {
			listener = (FragmentActivitySensorSetup) myActivity;
		}

		super.onAttach(myActivity);
	}
}
