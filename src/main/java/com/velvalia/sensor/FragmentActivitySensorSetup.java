/*
 * Runs sensor setup for one camera picked by its index in the intent. Pages in one container send
 * numbered actions to onSensorSelected, which calls the camera and switches pages. Camera replies
 * arrive through MessageSink and are posted to the main handler, where onCameraMessage refreshes
 * the static sensor list and returns to the list page after an accepted change. The camera, the
 * current sensor, the picked type and the list are static, so pages can read them without a
 * reference to the activity. A reply counts as accepted when its first byte is 0.
 */
package com.velvalia.sensor;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.atomslabs.sighthd.R;
import com.velvalia.app02hd.DebugLog;
import com.velvalia.app02hd.ErrorReporter;
import com.velvalia.wizard.SensorSelectListener;

import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.MessageSink;
import core.net.packet.SensorListParser;
import device.sensor.model.SensorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Sensor setup of one camera, started with the int extra "P2PDev_index" (its index in
 * DeviceManager's list): the list of the camera's sensors, adding one (type, name, pairing) and
 * editing one (name, siren or power switch link, pan point) or deleting it. The pages send their
 * actions here (onSensorSelected) and read the static members below.
 */
public class FragmentActivitySensorSetup extends FragmentActivity implements SensorSelectListener, MessageSink {
	private static final String TAG = "FragmentActivitySensorSetup";

	/** The camera whose sensors are set up. */
	public static CameraDevice camera;
	/** The sensor being paired or edited. */
	public static SensorInfo currentSensor;
	/** The camera's sensors as it listed them last; always this one list object. */
	public static final List<SensorInfo> sensorInfoList = new ArrayList<>();
	/** The type picked on the select page, or the type of the sensor being edited. */
	private static byte sensorType;
	private static String defaultSensorName = "";

	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Shows the list page when the next sensor list arrives (after a change the camera accepted). */
	private boolean returnToList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_setup_main);

		// A missing extra means index 0; an index outside the device list makes get throw.
		int index = getIntent().getIntExtra("P2PDev_index", 0);
		camera = DeviceManager.getInstance(this).getDevices().get(index);
		((TextView) findViewById(R.id.sensorSetupTitle)).setText(camera.getName());
		camera.registerListener(this);

		// After re-creation the restored page and list stay, but the list is still requested again
		// below.
		if (savedInstanceState == null) {
			sensorInfoList.clear();
			showPage(new SensorListFragment(), null);
		}
		// The reply arrives as IOCTRL_SENSOR_LIST_RESP and refills sensorInfoList.
		camera.requestSensorList();
	}

	@Override
	protected void onDestroy() {
		camera.unregisterListener(this);
		// Drops replies that were posted but have not run yet, so none reach the destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back from any other page returns to the list instead of leaving the activity.
		if (currentPage() instanceof SensorListFragment) {
			super.onBackPressed();
		} else {
			showPage(new SensorListFragment(), null);
		}
	}

	/** The picture of the picked type (or of the sensor being edited). */
	public static Drawable getSensorTypeDrawable(Context context) {
		int res = getSensorTypeImage(sensorType);
		// Unknown types give no picture (null).
		return res == 0 ? null : context.getDrawable(res);
	}

	/** The name a new sensor of the picked type gets unless the user gives one. */
	public static String getDefaultSensorName() {
		return defaultSensorName;
	}

	@Override
	public void onSensorSelected(Bundle bundle) {
		int action = bundle.getInt("action");
		DebugLog.debug(TAG, "action " + action);
		switch (action) {
			case 1: // add: pick the type
				showPage(new SensorSelectFragment(), null);
				break;
			case 2: { // type picked: name it
				selectType(bundle.getByte("sensorType"));
				Bundle args = new Bundle();
				args.putByte("sensorType", sensorType);
				showPage(new SensorSetupNameFragment(), args);
				break;
			}
			case 3: // named: pair it
				// The new sensor's id is 0 until the camera lists it; the pairing page then waits
				// for IOCTRL_SENSOR_PAIR_RESP.
				currentSensor = new SensorInfo(0, bundle.getByte("sensorType"), bundle.getString("sensorName"));
				camera.pairSensor(currentSensor.type, currentSensor.name);
				showPage(new SensorPairingFragment(), null);
				break;
			case 4: { // list row: edit that sensor
				// listIndex is a position in sensorInfoList, which each list reply refills.
				currentSensor = sensorInfoList.get(bundle.getInt("listIndex"));
				selectType(currentSensor.type);
				Bundle args = new Bundle();
				// Tells the edit page whether the camera supports pan and tilt.
				args.putBoolean("panSupport", camera.getDeviceInfo().supportsPanTilt());
				showPage(new SensorEditFragment(), args);
				break;
			}
			case 5: // store the camera's position as the sensor's pan point
				camera.setSensorPanPoint(currentSensor.getId());
				break;
			case 6:
				// An accepted delete, or an accepted set in case 7, brings back the list page
				// through its response.
				camera.deleteSensor(currentSensor.getId());
				break;
			case 7: // the edit page has put the name and link into currentSensor
				camera.setSensor(currentSensor.getId(), currentSensor.name, currentSensor.linkedSensorId);
				break;
			case 8: // the pairing page restarted its wait: pair again
				// Only sends the pair command again; the pairing page stays on screen.
				camera.pairSensor(currentSensor.type, currentSensor.name);
				break;
			default:
				break;
		}
	}

	@Override
	public void postMessage(int what, Object source, int arg1, int arg2) {
		// After a reconnect the list is fetched again; other connection messages are ignored here.
		if (what == CameraDevice.CONN_CONNECTED) {
			camera.requestSensorList();
		}
	}

	@Override
	public void postMessage(int what, Object source, byte[] data) {
		// Moves the reply to the main thread, where the pages and the static list are touched.
		handler.post(() -> onCameraMessage(what, data));
	}

	private void onCameraMessage(int what, byte[] data) {
		// A reply posted before destroy but run while finishing is dropped.
		if (isFinishing() || isDestroyed()) {
			return;
		}
		// Missing or empty data counts as refused.
		boolean ok = data != null && data.length > 0 && data[0] == 0;
		switch (what) {
			case CameraDevice.IOCTRL_SENSOR_LIST_RESP:
				sensorInfoList.clear();
				sensorInfoList.addAll(new SensorListParser().parse(data));
				// The list page is redrawn with the new data when it is on screen, or when an
				// accepted change asked to return to it.
				if (returnToList || currentPage() instanceof SensorListFragment) {
					returnToList = false;
					showPage(new SensorListFragment(), null);
				}
				break;
			case CameraDevice.IOCTRL_SENSOR_PAIR_RESP:
				// A pair reply that arrives after the user left the pairing page is ignored.
				if (!(currentPage() instanceof SensorPairingFragment)) {
					break;
				}
				if (ok) {
					returnToList = true;
					camera.requestSensorList();
				} else {
					ErrorReporter.show(this, getString(R.string.sensor_pair_refused));
				}
				break;
			case CameraDevice.IOCTRL_SENSOR_SET_RESP:
			case CameraDevice.IOCTRL_SENSOR_DELETE_RESP:
				if (ok) {
					returnToList = true;
					camera.requestSensorList();
				} else {
					ErrorReporter.show(this, getString(R.string.sensor_command_failed));
				}
				break;
			case CameraDevice.IOCTRL_SENSOR_PAN_POINT_RESP:
				if (ok) {
					// Only the sensor being edited is marked saved; the toast shows either way.
					currentSensor.setSaved(true);
				}
				ErrorReporter.show(this, getString(ok ? R.string.sensor_pan_point_saved : R.string.sensor_command_failed));
				break;
			default:
				break;
		}
	}

	private Fragment currentPage() {
		return getSupportFragmentManager().findFragmentById(R.id.sensorSetupContainer);
	}

	private void selectType(byte type) {
		sensorType = type;
		// Reads the default name in the current locale; unknown types get the unknown-type text.
		defaultSensorName = getString(getSensorTypeName(type));
	}

	private void showPage(Fragment page, Bundle args) {
		if (args != null) {
			page.setArguments(args);
		}
		try {
			getSupportFragmentManager().beginTransaction().replace(R.id.sensorSetupContainer, page).commit();
		} catch (IllegalStateException e) {
			DebugLog.info(TAG, "showPage: " + e.getMessage());
		}
	}

	// Sensor types: 16 magnet, 17 PIR, 21/26 buttons, 22 remote, 27 smart panel, 37 siren,
	// 38 power switch, 40 door chime, 55 smoke, 56 water leak
	private static int getSensorTypeImage(byte type) {
		// Types 21 and 26 share one picture, just as they share one name below.
		switch (type) {
			case 16: return R.mipmap.img_mag03_sensorsetup;
			case 17: return R.mipmap.img_pir03_sensorsetup;
			case 21:
			case 26: return R.mipmap.img_button03_sensorsetup;
			case 22: return R.mipmap.img_remote03_sensorsetup;
			case 27: return R.mipmap.img_smart_pane03_sensorsetup;
			case SensorInfo.TYPE_SIREN: return R.mipmap.img_indoor_siren03_sensorsetup;
			case SensorInfo.TYPE_POWER_SWITCH: return R.mipmap.img_power03_sensorsetup;
			case 40: return R.mipmap.img_chime03_sensorsetup;
			case 55: return R.mipmap.img_smork_detect03_sensorsetup;
			case 56: return R.mipmap.img_water_leak03_sensorsetup;
			default: return 0;
		}
	}

	private static int getSensorTypeName(byte type) {
		switch (type) {
			case 16: return R.string.sensor_type_magnetic;
			case 17: return R.string.sensor_type_pir;
			case 21:
			case 26: return R.string.sensor_type_button;
			case 22: return R.string.sensor_type_remote;
			case 27: return R.string.sensor_type_smart_panel;
			case SensorInfo.TYPE_SIREN: return R.string.sensor_type_siren;
			case SensorInfo.TYPE_POWER_SWITCH: return R.string.sensor_type_power_switch;
			case 40: return R.string.sensor_type_door_chime;
			case 55: return R.string.sensor_type_smoke;
			case 56: return R.string.sensor_type_water_leak;
			default: return R.string.sensor_type_unknown;
		}
	}
}
