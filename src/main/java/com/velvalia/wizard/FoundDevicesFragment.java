package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;
import com.jsw.utility.PasswordStrengthChecker;

import core.device.util.DialogFactory;
import core.protocol.ioctrl.WifiApInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera (its Wi-Fi "DID" = SSID in the arguments) is connected: pick the home Wi-Fi the
 * camera is to join from the networks it reported (FragmentActivityWizard.getWifiApList()), give
 * that network's password and the camera's new live-view password twice. A missing field, two
 * different passwords or a password that fails the rule is refused; otherwise the choice goes to
 * the host's wifiApInfo / wifiPassword / viewPassword and action 14 is reported.
 */
public class FoundDevicesFragment extends Fragment {

    SensorSelectListener callback = null;

    private final PasswordStrengthChecker checker = new PasswordStrengthChecker();
    private final List<WifiApInfo> networks = new ArrayList<>();
    private ListView wifiList;
    private EditText wifiPasswordInput;
    private EditText viewPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_found_devices, container, false);
        FragmentActivityWizard wizard = (FragmentActivityWizard) requireActivity();
        wizard.setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> wizard.closeWizard());
        String ssid = getArguments() == null ? null : getArguments().getString("DID");
        ((TextView) view.findViewById(R.id.tvFoundDevicesTitle)).setText(getString(R.string.setting_wizard_page_found_device_title) + " " + (ssid == null ? "" : ssid));

        networks.clear();
        networks.addAll(FragmentActivityWizard.getWifiApList());
        List<String> names = new ArrayList<>();
        for (WifiApInfo ap : networks) {
            names.add(ap.getString(0) + "  (" + ap.rssi + "%)");
        }
        wifiList = view.findViewById(R.id.lstFoundWifi);
        wifiList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        wifiPasswordInput = view.findViewById(R.id.edtFoundWifiPassword);
        viewPasswordInput = view.findViewById(R.id.edtFoundViewPassword);
        confirmPasswordInput = view.findViewById(R.id.edtFoundConfirmPassword);
        ImageView viewStrength = view.findViewById(R.id.ivFoundViewPasswordStrength);
        ImageView confirmStrength = view.findViewById(R.id.ivFoundConfirmPasswordStrength);
        viewPasswordInput.addTextChangedListener(checker.createWatcher(requireContext(), viewStrength));
        confirmPasswordInput.addTextChangedListener(checker.createWatcher(requireContext(), confirmStrength));
        view.findViewById(R.id.btnFoundDevicesSave).setOnClickListener((v) -> save());
        return view;
    }

    private void save() {
        int position = wifiList.getCheckedItemPosition();
        WifiApInfo ap = position >= 0 && position < networks.size() ? networks.get(position) : null;
        String wifiPwd = wifiPasswordInput.getText().toString();
        String viewPwd = viewPasswordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();
        // security 1 = an open network, which has no password
        if (ap == null || (wifiPwd.isEmpty() && ap.keyB != 1) || viewPwd.isEmpty() || confirmPwd.isEmpty()) {
            Toast.makeText(getContext(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!viewPwd.equals(confirmPwd)) {
            Toast.makeText(getContext(), R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checker.isStrong(viewPwd)) {
            AlertDialog dialog = DialogFactory.create(getActivity(), R.layout.wizard_setup_password_fail_dialog);
            Button ok = dialog.findViewById(R.id.btn_pwd_fail_ok);
            ok.setOnClickListener((View v) -> dialog.dismiss());
            return;
        }
        FragmentActivityWizard.wifiApInfo = ap;
        FragmentActivityWizard.wifiPassword = wifiPwd;
        FragmentActivityWizard.viewPassword = viewPwd;
        Bundle bundle = new Bundle();
        bundle.putInt("action", 14);
        callback.onSensorSelected(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            callback = (FragmentActivityWizard) context;
    }
}
