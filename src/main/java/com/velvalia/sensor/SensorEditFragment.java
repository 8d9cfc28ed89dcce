/*
 * Lets the user rename the sensor held in FragmentActivitySensorSetup.currentSensor and optionally
 * link it to a siren or power-switch sensor taken from FragmentActivitySensorSetup.sensorInfoList.
 * onAttach runs before onCreateView, so context and listener are ready when the views are built.
 * Each button hands a Bundle to the host activity whose "action" integer is 5 for pan control, 6
 * for delete or 7 for save. Both the text watcher and the save button reject names whose UTF-8
 * length exceeds SensorListParser.NAME_SIZE. Save writes the name and the chosen link straight
 * into the shared currentSensor before notifying the host.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.wizard.SensorSelectListener;

import core.net.packet.SensorListParser;
import device.sensor.model.SensorInfo;

import java.nio.charset.Charset;

public class SensorEditFragment extends Fragment {
	/**
	 * Assigned in onAttach only when the context is an Activity; every click handler below calls
	 * it.
	 */
	private SensorSelectListener listener = null;
	private EditText nameInput;
	private CheckBox sirenCheck;
	private CheckBox powerSwitchCheck;
	/**
	 * Comes from the "panSupport" argument; stays false when no arguments were given, which leaves
	 * the pan control invisible.
	 */
	private boolean panSupported = false;
	private Context context;
	/**
	 * The last name the text watcher accepted, used as the value to fall back to when an edit goes
	 * over the byte limit.
	 */
	public String currentName = "";
	
    /**
     * Checking either box sets the other unchecked; CompoundButton notifies only when a state
     * actually changes.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only a box being checked clears the other, so both may end up unchecked but never
			// both checked. The setChecked(false) calls below re-enter this listener with
			// isChecked false and return here, so there is no loop.
			if (!isChecked) return;
			switch(buttonView.getId()) {
				case R.id.sensorEditChkSiren:
					powerSwitchCheck.setChecked(false);
					break;
				case R.id.sensorEditChkPowerSwitch:
					sirenCheck.setChecked(false);
					break;
				default:
					break;
			}
		}
	};
    
	/**
	 * The pan and delete handlers change no data themselves; they only forward action 5 or 6 to
	 * the host activity.
	 */
	private View.OnClickListener panClickListener = v -> {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 5);
		listener.onSensorSelected(bundle);
	};
	
	private View.OnClickListener deleteClickListener = v -> {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 6);
		listener.onSensorSelected(bundle);
	};
	
	public SensorEditFragment() {}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView =inflater.inflate(R.layout.setting_sensor_edit, container, false);

		LinearLayout panControlLayout = rootView.findViewById(R.id.sensorEditCameraPanControl);
		ImageView sensorTypeImage = rootView.findViewById(R.id.sensorEditType);
		nameInput = rootView.findViewById(R.id.sensorEditName);
		sirenCheck = rootView.findViewById(R.id.sensorEditChkSiren);
		powerSwitchCheck = rootView.findViewById(R.id.sensorEditChkPowerSwitch);
				
		// context was stored by onAttach, which the fragment lifecycle runs before onCreateView.
		sensorTypeImage.setImageDrawable(FragmentActivitySensorSetup.getSensorTypeDrawable(context));
		nameInput.setText(FragmentActivitySensorSetup.currentSensor.name);
		// The revert value starts as the stored name shown in the field above.
		currentName = FragmentActivitySensorSetup.currentSensor.name;

		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Sensor names are limited to 18 bytes of UTF-8
				if(s.toString().getBytes(Charset.forName("UTF-8")).length > SensorListParser.NAME_SIZE) {
					// setText fires afterTextChanged again with currentName, which fits, so the
					// second pass just stores it and stops. Example: if NAME_SIZE is 18, typing a
					// 19th ASCII character puts the 18-character name back.
					nameInput.setText(currentName);
				} else {
					currentName = s.toString();
				}
			}
		});

		// Both boxes start unchecked every time the view is built, whatever link currentSensor
		// already has. The change listener is attached further down, so these calls trigger
		// nothing.
		sirenCheck.setChecked(false);
		powerSwitchCheck.setChecked(false);
		
		Bundle bundle = getArguments();
        if( bundle != null) {
        	// getBoolean returns false when the key is absent.
        	panSupported = bundle.getBoolean("panSupport");
        }
        
        // Sensor type 37 is the siren, 38 the power switch
        if (FragmentActivitySensorSetup.currentSensor.supportsLinkage()) {
        	// A box is shown only when sensorInfoList holds a sensor of that type; otherwise
        	// findSensorId returns -1.
        	sirenCheck.setVisibility(findSensorId(SensorInfo.TYPE_SIREN) > -1 ? View.VISIBLE : View.GONE);
        	powerSwitchCheck.setVisibility(findSensorId(SensorInfo.TYPE_POWER_SWITCH) > -1 ? View.VISIBLE : View.GONE);
        } else {
        	sirenCheck.setVisibility(View.GONE);
        	powerSwitchCheck.setVisibility(View.GONE);
        }

        if (panSupported) {
        	panControlLayout.setVisibility(View.VISIBLE);
        	panControlLayout.setOnClickListener(panClickListener);
        } else {
        	// INVISIBLE keeps the pan row's space in the layout, unlike the GONE used for the
        	// check boxes.
        	panControlLayout.setVisibility(View.INVISIBLE);
        }

        sirenCheck.setOnCheckedChangeListener(checkedChangeListener);
        powerSwitchCheck.setOnCheckedChangeListener(checkedChangeListener);
        
		rootView.findViewById(R.id.sensorEditDelete).setOnClickListener(deleteClickListener);
        
		rootView.findViewById(R.id.sensorEditSave).setOnClickListener(saveClickListener);
		
		return rootView;
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		// If the name is too long, the stored name is restored and the method returns without
		// notifying the host. Otherwise linkedSensorId is set from whichever box is checked;
		// checkedChangeListener allows at most one. When neither box is checked, the previous link
		// is kept. The id is narrowed to a byte, so only its low eight bits are stored.
		public void onClick(View v)
		{
			String tempName = nameInput.getText().toString();
			if(tempName.getBytes(Charset.forName("UTF-8")).length > SensorListParser.NAME_SIZE) {
				nameInput.setText(FragmentActivitySensorSetup.currentSensor.name);
				return;
			}
			
			FragmentActivitySensorSetup.currentSensor.name = tempName;
			
			if (sirenCheck.isChecked()) {
				FragmentActivitySensorSetup.currentSensor.linkedSensorId = (byte)findSensorId(SensorInfo.TYPE_SIREN);
			}
			
			if (powerSwitchCheck.isChecked()) {
				FragmentActivitySensorSetup.currentSensor.linkedSensorId = (byte)findSensorId(SensorInfo.TYPE_POWER_SWITCH);
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("action", 7);
			listener.onSensorSelected(bundle);
		}
	};
	
	
	@Override
	public void onAttach(Context ctx) {
		context = ctx;
		if (ctx instanceof Activity) {
			listener = (FragmentActivitySensorSetup) ctx;
		}
		super.onAttach(ctx);
	}
	
	@Override
    public void onAttach(Activity myActivity) {
    	if (Build.VERSION.SDK_INT < 23) {
    		listener = (FragmentActivitySensorSetup) myActivity;
    	}
		super.onAttach(myActivity);
	}
	
	/**
	 * Does a linear scan and returns the id of the first sensor of the given type. It returns -1
	 * on an empty list or when nothing matches. Example: for [PIR id 3, siren id 5, siren id 9]
	 * and TYPE_SIREN it returns 5.
	 */
	private int findSensorId(byte type) {
		int value = -1;
		for(SensorInfo sensor : FragmentActivitySensorSetup.sensorInfoList) {
			if(sensor.type == type) {
				value = sensor.getId();
				break;
			}
		}
		return value;
	}

}
