/*
 * Builds the Wi-Fi and password form for a connected camera. The network list comes from
 * WizardPage.showNetworks, two strength icons follow the password fields as they are typed, and
 * save validates the input in a fixed order before writing the host's static fields. The values
 * reach the host through static fields of FragmentActivityWizard rather than the action bundle, so
 * the host reads them when it handles action 14, and they stay set until overwritten.
 */
package com.velvalia.wizard;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;
import com.jsw.utility.PasswordStrengthChecker;

import core.device.util.DialogFactory;
import core.protocol.ioctrl.WifiApInfo;


/**
 * The camera (its Wi-Fi "DID" = SSID in the arguments) is connected: pick the home Wi-Fi the
 * camera is to join from the networks it reported (FragmentActivityWizard.getWifiApList()), give
 * that network's password and the camera's new live-view password twice. A missing field, two
 * different passwords or a password that fails the rule is refused; otherwise the choice goes to
 * the host's wifiApInfo / wifiPassword / viewPassword and action 14 is reported.
 */
public class FoundDevicesFragment extends WizardPage {

    /**
     * One checker instance makes both text watchers and performs the final isStrong test on save.
     */
    private final PasswordStrengthChecker checker = new PasswordStrengthChecker();
    private ListView wifiList;
    private EditText wifiPasswordInput;
    private EditText viewPasswordInput;
    private EditText confirmPasswordInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_found_devices, container, false);
        wizard().setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> wizard().closeWizard());
        // The arguments may be missing; the title then shows the page text followed by a single
        // space.
        String ssid = getArguments() == null ? null : getArguments().getString("DID");
        ((TextView) view.findViewById(R.id.tvFoundDevicesTitle)).setText(getString(R.string.setting_wizard_page_found_device_title) + " " + (ssid == null ? "" : ssid));

        // showNetworks also refills the page's networks list that chosenNetwork reads on save, so
        // row positions and list indexes line up.
        wifiList = showNetworks(view, R.id.lstFoundWifi);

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
        String wifiPwd = wifiPasswordInput.getText().toString();
        // chosenNetwork returns null both when no row is checked and when a secured network has an
        // empty password, so both cases end in the same "all fields" toast.
        WifiApInfo ap = chosenNetwork(wifiList, wifiPwd);
        String viewPwd = viewPasswordInput.getText().toString();
        String confirmPwd = confirmPasswordInput.getText().toString();
        // The checks run in order: a missing field, then differing new passwords, then the
        // strength rule. The first failure shows its message and nothing is stored, so a weak
        // password typed twice alike passes the first two checks and stops at the dialog.
        if (ap == null || viewPwd.isEmpty() || confirmPwd.isEmpty()) {
            Toast.makeText(getContext(), R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!viewPwd.equals(confirmPwd)) {
            Toast.makeText(getContext(), R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!checker.isStrong(viewPwd)) {
            // The dialog comes from DialogFactory and its OK button only dismisses it. The user
            // stays on the page with the fields as typed.
            AlertDialog dialog = DialogFactory.create(getActivity(), R.layout.wizard_setup_password_fail_dialog);
            Button ok = dialog.findViewById(R.id.btn_pwd_fail_ok);
            ok.setOnClickListener((View v) -> dialog.dismiss());
            return;
        }
        // Stored before send(14), so the host finds the values when it handles the action.
        FragmentActivityWizard.wifiApInfo = ap;
        FragmentActivityWizard.wifiPassword = wifiPwd;
        FragmentActivityWizard.viewPassword = viewPwd;
        send(14);
    }
}
