/*
 * Builds the camera's Wi-Fi choice page. The list comes from showNetworks, OK validates the choice
 * through chosenNetwork, and Skip reports 20 without touching the host's fields. The chosen
 * network goes to a static field of the host, while the password travels in the action bundle.
 */
package com.velvalia.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;

import core.protocol.ioctrl.WifiApInfo;

/**
 * The camera's passwords are set: pick the Wi-Fi it is to join from the networks it reported
 * (FragmentActivityWizard.getWifiApList()). OK puts the choice in the host's wifiApInfo and
 * reports 19 with its "wifiPassword"; Skip reports 20 (the camera keeps its own network).
 */
public class SetupDeviceWifiFragment extends WizardPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_setup_device_wifi, container, false);
        wizard().setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> wizard().closeWizard());
        ListView wifiList = showNetworks(view, R.id.lstSetupWifi);
        EditText passwordInput = view.findViewById(R.id.edtSetupWifiPassword);

        view.findViewById(R.id.btnSetupWifiOK).setOnClickListener((v) -> {
            String password = passwordInput.getText().toString();
            // Null covers both cases chosenNetwork refuses: no checked row, or a secured network
            // with an empty password. An open network is accepted with an empty password.
            WifiApInfo ap = chosenNetwork(wifiList, password);
            if (ap == null) {
                Toast.makeText(getContext(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before the bundle is sent, so the host's handling of action 19 can read it.
            FragmentActivityWizard.wifiApInfo = ap;
            Bundle bundle = new Bundle();
            bundle.putInt("action", 19);
            bundle.putString("wifiPassword", password);
            callback.onSensorSelected(bundle);
        });
        sendOnClick(view, R.id.btnSetupWifiSkip, 20);
        return view;
    }
}
