package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import java.util.Objects;

/**
 * The SensorCam version of AddDeviceFragment: 17 (rescan) on resume while the host has no scan
 * results, 12 search the camera's Wi-Fi, 5 search the LAN, 2 add manually.
 */
public class AddSensorDevicesFragment extends Fragment {

    SensorSelectListener callback = null;

    @Override
    public void onResume() {
        super.onResume();
        if (((FragmentActivityWizard) Objects.requireNonNull(getActivity())).getScanResults().size() == 0) {
            send(17);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_device, container, false);
        view.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).setOnClickListener((v) -> send(12));
        view.findViewById(R.id.btnWizardAddDeviceFromLan).setOnClickListener((v) -> send(5));
        view.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan).setOnClickListener((v) -> send(2));
        return view;
    }

    private void send(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        callback.onSensorSelected(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            callback = (FragmentActivityWizard) context;
    }
}
