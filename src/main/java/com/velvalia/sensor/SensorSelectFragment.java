/*
 * Builds a sensor-type picker in which each row is shown only when the device reports that sensor
 * type and its type name appears in the sensor_type_list string array. Each row's button hands a
 * Bundle to the host activity through SensorSelectListener. Row visibility comes from
 * FragmentActivitySensorSetup.camera's device info, while the list in
 * FragmentActivitySensorSetup.sensorInfoList decides whether the remoter button is disabled. The
 * host must be a FragmentActivitySensorSetup, and both static fields must be set before
 * onCreateView runs.
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.wizard.SensorSelectListener;

import device.sensor.model.SensorInfo;

import java.util.List;

public class SensorSelectFragment extends Fragment {
	private SensorSelectListener listener = null;
	/**
	 * Reads the static list once, when the fragment instance is constructed; if
	 * FragmentActivitySensorSetup.sensorInfoList is later replaced by another list, this fragment
	 * keeps the old reference.
	 */
	private List<SensorInfo> sensors = FragmentActivitySensorSetup.sensorInfoList;
	
	/**
	 * Uses GONE rather than INVISIBLE, so hidden rows take no space in the layout.
	 */
	private int getVisibility(String typeName, byte sensorType) {
		return isSensorInstalled(typeName, sensorType) ? View.VISIBLE : View.GONE;
	}
	
	/**
	 * Reads the string array from resources on every call, so the fragment must be attached to a
	 * context; an empty array makes every name unknown.
	 */
	private boolean isKnownSensorType(String typeName) {
		String[] typeNames = getResources()
				.getStringArray(R.array.sensor_type_list);

		for (String name : typeNames) {
			if (typeName.equals(name))
				return true;
		}

		return false;
	}
	
	// The sensor type must be supported by the device and listed in sensor_type_list
	private boolean isSensorInstalled(String typeName, byte sensorType) {
		// The byte argument is widened to int before comparing; returns true at the first reported
		// type that matches and whose name is known, and false when the device reports no types.
		for (int type : FragmentActivitySensorSetup.camera.getDeviceInfo().getSensorTypes()) {
			if (type == sensorType) {
				if (isKnownSensorType(typeName))
					return true;
			}
		}

		return false;
	}
	
	/**
	 * Counts entries of type 22, the code also passed for the remoter row: two or more such
	 * entries return true, while one or none return false.
	 */
	private boolean hasMultipleRemoters() {
		int count = 0;
		for (SensorInfo info : sensors) {
			if (info.type == 22)
				count++;
		}
		
		return count >= 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.setting_sensor_select_devices,
				container, false);
		
    	// Each row's visibility uses a type name and type code pair, while its click listener is
    	// attached to a button id; the shared listener picks the type to send from that id alone.
    	view.findViewById(R.id.sensor_list_windows).setVisibility(getVisibility("RF_MAGNETIC", (byte) 16));
    	view.findViewById(R.id.setup_select_gate_maglock).setOnClickListener(sensorClickListener);
    	
    	view.findViewById(R.id.sensor_list_motion).setVisibility(getVisibility("RF_PIR", (byte) 17));
    	view.findViewById(R.id.setup_select_gate_pir).setOnClickListener(sensorClickListener);

		view.findViewById(R.id.sensor_list_remoter).setVisibility(
				getVisibility("RF_REMOTER", (byte) 22));
		view.findViewById(R.id.setup_select_remoter).setOnClickListener(
				sensorClickListener);
		
    	view.findViewById(R.id.sensor_list_door_chime).setVisibility(getVisibility("RF_DOOR_CHIME", (byte) 40));
    	view.findViewById(R.id.setup_select_indoor_siren).setOnClickListener(sensorClickListener);
    	
    	view.findViewById(R.id.sensor_list_siren).setVisibility(getVisibility("RF_INDOOR_SIREN", SensorInfo.TYPE_SIREN));
    	view.findViewById(R.id.setup_select_power_switch).setOnClickListener(sensorClickListener);
    	
    	view.findViewById(R.id.sensor_list_power).setVisibility(getVisibility("RF_POWER_SWITCH", SensorInfo.TYPE_POWER_SWITCH));
    	view.findViewById(R.id.setup_select_smoke_detector).setOnClickListener(sensorClickListener);
    	
    	view.findViewById(R.id.sensor_list_smoke).setVisibility(getVisibility("RF_SMOKE_DETECTOR", (byte) 55));
    	view.findViewById(R.id.setup_select_door_chime).setOnClickListener(sensorClickListener);
    	
    	// The button row is shown if either of two types is installed, but a click on it always
    	// sends type 21.
    	view.findViewById(R.id.sensor_list_button).setVisibility(isSensorInstalled("RF_BUTTON", (byte) 21)
    			|| isSensorInstalled("RF_PANIC_BUTTON", (byte) 26) ? View.VISIBLE : View.GONE);
    	view.findViewById(R.id.setup_select_button).setOnClickListener(sensorClickListener);
    	
    	view.findViewById(R.id.sensor_list_water_leak).setVisibility(getVisibility("RF_WATERLEAK_DETECT", (byte) 56));
    	view.findViewById(R.id.setup_select_water_leak).setOnClickListener(sensorClickListener);

		view.findViewById(R.id.sensor_list_smart_panel).setVisibility(
				getVisibility("RF_SMART_PANEL", (byte) 27));
		view.findViewById(R.id.setup_select_smart_panel).setOnClickListener(
				sensorClickListener);
		
		// Only the remoter button is disabled; its row stays visible.
		if (hasMultipleRemoters()) {
			view.findViewById(R.id.setup_select_remoter).setEnabled(false);
		}
		
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// Throws ClassCastException if the host activity is not a FragmentActivitySensorSetup.
			listener = (FragmentActivitySensorSetup) context;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// On API levels below 23 this Activity overload also assigns the listener, casting to the
		// same activity type.
		if (Build.VERSION.SDK_INT < 23) {
			listener = (FragmentActivitySensorSetup) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Every click sends action 2 plus a sensorType byte chosen from the clicked view id; an id
	 * with no case, such as setup_select_gate_maglock, falls to the default and sends 16.
	 */
	private View.OnClickListener sensorClickListener = view -> {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 2);

		switch (view.getId()) {
		case R.id.setup_select_power_switch:
			bundle.putByte("sensorType", SensorInfo.TYPE_POWER_SWITCH);
			break;
		case R.id.setup_select_door_chime:
			bundle.putByte("sensorType", (byte) 40);
			break;
		case R.id.setup_select_smoke_detector:
			bundle.putByte("sensorType", (byte) 55);
			break;
		case R.id.setup_select_gate_pir:
			bundle.putByte("sensorType", (byte) 17);
			break;
		case R.id.setup_select_remoter:
			bundle.putByte("sensorType", (byte) 22);
			break;
		case R.id.setup_select_water_leak:
			bundle.putByte("sensorType", (byte) 56);
			break;
		case R.id.setup_select_indoor_siren:
			bundle.putByte("sensorType", SensorInfo.TYPE_SIREN);
			break;
		case R.id.setup_select_button:
			bundle.putByte("sensorType", (byte) 21);
			break;
		case R.id.setup_select_smart_panel:
			bundle.putByte("sensorType", (byte) 27);
			break;
		default:
			bundle.putByte("sensorType", (byte) 16);
			break;
		}

		listener.onSensorSelected(bundle);
	};
	
}
