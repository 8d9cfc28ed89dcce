package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import core.protocol.ioctrl.WifiApInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera's passwords are set: pick the Wi-Fi it is to join from the networks it reported
 * (FragmentActivityWizard.getWifiApList()). OK puts the choice in the host's wifiApInfo and
 * reports 19 with its "wifiPassword"; Skip reports 20 (the camera keeps its own network).
 */
public class SetupDeviceWifiFragment extends Fragment {

    SensorSelectListener callback = null;

    private final List<WifiApInfo> networks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_setup_device_wifi, container, false);
        FragmentActivityWizard wizard = (FragmentActivityWizard) requireActivity();
        wizard.setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> wizard.closeWizard());

        networks.clear();
        networks.addAll(FragmentActivityWizard.getWifiApList());
        List<String> names = new ArrayList<>();
        for (WifiApInfo ap : networks) {
            names.add(ap.getString(0) + "  (" + ap.rssi + "%)");
        }
        ListView wifiList = view.findViewById(R.id.lstSetupWifi);
        wifiList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        EditText passwordInput = view.findViewById(R.id.edtSetupWifiPassword);

        view.findViewById(R.id.btnSetupWifiOK).setOnClickListener((v) -> {
            int position = wifiList.getCheckedItemPosition();
            String password = passwordInput.getText().toString();
            if (position < 0 || position >= networks.size() || (password.isEmpty() && networks.get(position).keyB != 1)) {
                Toast.makeText(getContext(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            FragmentActivityWizard.wifiApInfo = networks.get(position);
            Bundle bundle = new Bundle();
            bundle.putInt("action", 19);
            bundle.putString("wifiPassword", password);
            callback.onSensorSelected(bundle);
        });
        view.findViewById(R.id.btnSetupWifiSkip).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 20);
            callback.onSensorSelected(bundle);
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            callback = (FragmentActivityWizard) context;
    }
}
