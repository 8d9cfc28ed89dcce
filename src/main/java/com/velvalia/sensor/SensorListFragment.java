/*
 * Shows the sensors in FragmentActivitySensorSetup.sensorInfoList as rows of icon and name and
 * reports the user's choices to the host activity. onCreateView hides the title and list sections.
 * onActivityCreated shows them only when the list has entries, then binds the adapter and the
 * row-click handler. The adapter reads the shared list whenever rows are drawn. Tapping the add
 * image sends action 1, and tapping a row sends action 4 with the row position as "listIndex".
 */
package com.velvalia.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.velvalia.wizard.SensorSelectListener;

import device.sensor.model.SensorInfo;

import java.util.List;

public class SensorListFragment extends Fragment {
	private ListView sensorList;
	private LinearLayout titleLayout;
	private LinearLayout listLayout;
	private SensorSelectListener listener = null;
	/**
	 * Holds the list reference taken when the fragment is constructed. If the static field is
	 * later pointed at another list, this fragment keeps the old one.
	 */
	private List<SensorInfo> sensors = FragmentActivitySensorSetup.sensorInfoList;
	
	
	public SensorListFragment() {}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This step only ever makes the sections visible; it depends on onCreateView having set
		// them to GONE earlier in the same view creation.
		if(sensors.size() > 0) {
			titleLayout.setVisibility(View.VISIBLE);
			listLayout.setVisibility(View.VISIBLE);
		}

		// The activity's context supplies the adapter's LayoutInflater.
		SensorListAdapter adapter = new SensorListAdapter(getActivity());
		
		sensorList.setOnItemClickListener(itemClickListener);
		sensorList.setAdapter(adapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView =inflater.inflate(R.layout.setting_sensor_devices_list, container, false);
		ImageView addSensorView = rootView.findViewById(R.id.ivAddSensor);

		sensorList = rootView.findViewById(R.id.list_sensor);
		
		titleLayout = rootView.findViewById(R.id.llSensorTitle);
		listLayout = rootView.findViewById(R.id.llSensorList);
		
		titleLayout.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);

		addSensorView.setOnClickListener(addClickListener);

		return rootView;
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
	
	/**
	 * Serves rows straight from sensors, so the row count and contents follow the shared list at
	 * draw time.
	 */
	public class SensorListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		SensorListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			return sensors.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id. The click handler sends this position, not
			// the sensor's own id.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SensorInfo si = (SensorInfo) getItem(position);

			ViewHolder holder;
			
			// A fresh row is inflated and its views looked up once, then cached in the tag. A
			// recycled row reuses the cached holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sensor_list, parent, false);
				holder = new ViewHolder();
				holder.icon = convertView.findViewById(R.id.sensor_icon);
				holder.nameText = convertView.findViewById(R.id.sensor_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Sensor types: 16 magnet, 17 PIR, 38 power switch, 37 siren, 55 smoke, 22 remote,
			// 40 door chime, 21/26 buttons, 56 water leak, 27 smart pane
			if (si.type == 16) {
				// A status of 0 selects the "03" image and any other status the "04" image. A type
				// not listed keeps whatever icon the recycled row last held.
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_mag03_sensorsetup) : getResources().getDrawable(R.mipmap.img_mag04_sensorsetup)));
			} else if (si.type == 17) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_pir03_sensorsetup) : getResources().getDrawable(R.mipmap.img_pir04_sensorsetup)));
			} else if (si.type == SensorInfo.TYPE_POWER_SWITCH) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_power03_sensorsetup) : getResources().getDrawable(R.mipmap.img_power04_sensorsetup)));
			} else if (si.type == SensorInfo.TYPE_SIREN) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_indoor_siren03_sensorsetup) : getResources().getDrawable(R.mipmap.img_indoor_siren04_sensorsetup)));
			} else if (si.type == 55) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_smork_detect03_sensorsetup) : getResources().getDrawable(R.mipmap.img_smork_detect04_sensorsetup)));
			} else if (si.type == 22) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_remote03_sensorsetup) : getResources().getDrawable(R.mipmap.img_remote04_sensorsetup)));
			} else if (si.type ==  40) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_chime03_sensorsetup) : getResources().getDrawable(R.mipmap.img_chime04_sensorsetup)));
			} else if (si.type == 21 || si.type == 26) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_button03_sensorsetup) : getResources().getDrawable(R.mipmap.img_button04_sensorsetup)));
			} else if (si.type == 56) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_water_leak03_sensorsetup) : getResources().getDrawable(R.mipmap.img_water_leak04_sensorsetup)));
			} else if (si.type == 27) {
				holder.icon.setImageDrawable((si.status == 0 ? getResources().getDrawable(R.mipmap.img_smart_pane03_sensorsetup) : getResources().getDrawable(R.mipmap.img_smart_pane04_sensorsetup)));
			}
			
			holder.nameText.setText(si.name);
			
			// A disabled sensor (enabled 0) is still counted by getCount and keeps its position;
			// only its row is hidden.
			if (si.enabled == 0) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// No row counts as enabled while the list is empty; otherwise BaseAdapter's default of
			// true applies.
			if(sensors.size() == 0) {
				return false;
			}
			
			return super.isEnabled(position);
		}
		
		/**
		 * Caches a row's icon and name views so getView does not look them up again.
		 */
		private final class ViewHolder {
			public ImageView icon;
			public TextView nameText;
		}
	}
	
	
	private View.OnClickListener addClickListener = v -> {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 1);
		listener.onSensorSelected(bundle);
	};
	
	/**
	 * position indexes the full sensorInfoList, hidden disabled rows included, so the host can
	 * fetch the sensor by index.
	 */
	private AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> {
		Bundle bundle = new Bundle();
		bundle.putInt("action", 4);
		bundle.putInt("listIndex", position);
		listener.onSensorSelected(bundle);
	};
	
}
