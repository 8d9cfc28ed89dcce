/*
 * Handles the first naming step for a new sensor: it shows the default name and the type image,
 * limits the name to SensorListParser.NAME_SIZE bytes of UTF-8, and on the next button sends
 * action 3 with the typed name and the sensor type to the host activity. The type comes from the
 * "sensorType" argument and is passed back unchanged. Nothing is written to shared sensor state
 * here.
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
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.wizard.SensorSelectListener;

import core.net.packet.SensorListParser;

import java.nio.charset.Charset;

public class SensorSetupNameFragment extends Fragment {
	private SensorSelectListener listener = null;
	/**
	 * Stays 0 when no arguments are given, and getByte also returns 0 when the key is absent.
	 */
	private byte sensorType = 0;
	private EditText nameInput;
	private Context context;
	/**
	 * The last name the text watcher accepted; an edit over the byte limit puts this value back.
	 */
	public String currentName = "";

	public SensorSetupNameFragment() {}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView =inflater.inflate(R.layout.setting_sensor_setup, container, false);
		ImageView sensorTypeImage = rootView.findViewById(R.id.sensorSetupType);
		ImageView sensorNext = rootView.findViewById(R.id.sensorSetupNext);
		nameInput = rootView.findViewById(R.id.sensorSetupEditName);
		
		Bundle bundle =  getArguments();
        if( bundle != null) {
        	sensorType = bundle.getByte("sensorType");
        }
        nameInput.setText(FragmentActivitySensorSetup.getDefaultSensorName());
        // The field and currentName start from the same default name, so the first rejected edit
        // reverts to it.
        currentName = FragmentActivitySensorSetup.getDefaultSensorName();
		// context was stored by onAttach before this method runs.
		sensorTypeImage.setImageDrawable(FragmentActivitySensorSetup.getSensorTypeDrawable(context));
		sensorNext.setOnClickListener(saveClickListener);
		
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
					// setText fires the watcher again with the fitting name, which stores it and
					// stops.
					nameInput.setText(currentName);
				} else {
					currentName = s.toString();
				}
			}
		});

		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			String sensorName = nameInput.getText().toString();

			if(sensorName.getBytes(Charset.forName("UTF-8")).length > SensorListParser.NAME_SIZE) {
				// An over-long name is replaced with the default name rather than currentName, and
				// the host is not notified.
				nameInput.setText(FragmentActivitySensorSetup.getDefaultSensorName());
				return ;
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("action", 3);
			bundle.putString("sensorName", sensorName);
			// Passed through unchanged from the fragment arguments, so the host sees the same type
			// it supplied.
			bundle.putByte("sensorType", sensorType);
			listener.onSensorSelected(bundle);
		}
	};

	
	@Override
	public void onAttach(Context ctx) {
		context = ctx;
		if (ctx instanceof Activity) {
			// The host must be a FragmentActivitySensorSetup, or the cast throws.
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

}
