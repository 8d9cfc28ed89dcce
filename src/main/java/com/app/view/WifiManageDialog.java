/*
 * Presents a Wi-Fi configuration dialog for a device. The caller passes scanned networks, the user
 * picks one from a spinner or from a separate list dialog and types a password, and the choice
 * comes back through WifiActionListener. showWifiDialog must run first because it builds the
 * settings dialog, its views and the SSID name array that showSsidSelectDialog reuses. Dismissing
 * the list dialog shows the settings dialog as non-cancelable. Confirming checks the password
 * against the displayed security label and integer resource bounds before handing back the
 * selected network.
 */
package com.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;

import core.protocol.ioctrl.WifiApInfo;

import java.util.ArrayList;

public class WifiManageDialog {
    private Context context;

    /**
     * SSID labels are kept index-aligned with wifiList, so a spinner or list position selects the
     * matching WifiApInfo.
     */
    private String[] ssidNames;
    private ArrayList<WifiApInfo> wifiList;

    private View dialogView;
    /**
     * Settings dialog created by showWifiDialog; showSsidSelectDialog's dismiss listener shows
     * this same instance.
     */
    private AlertDialog dialog;
    private WifiActionListener callback;

    // For device settings
    private Spinner ssidSpinner;
    private TextView signalText;
    private TextView securityText;
    private EditText passwordEdit;

    public WifiManageDialog(Context context) {
        this.context = context;
    }

    /**
     * Show SSID selection dialog
     *
     * @param text The dialog title name
     */
    public void showSsidSelectDialog(CharSequence text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
        AlertDialog dialog = builder.create();
        builder.setTitle(text);
        // Selecting row i mirrors the choice in the spinner and refreshes the security and signal
        // labels from the same index.
        builder.setItems(ssidNames, (di, i) -> {
            ssidSpinner.setSelection(i);

            WifiApInfo wifi = wifiList.get(i);
            securityText.setText(securityName(wifi.enctype));
            signalText.setText(String.format("%s %%", wifi.rssi));

            dialog.dismiss();
        });
        // Any dismissal of the list, whether by picking a row or by backing out, brings up the
        // settings dialog. That dialog then cannot be cancelled with back or an outside touch, so
        // only its own buttons close it.
        builder.setOnDismissListener(di -> {
            this.dialog.setCancelable(false);
            this.dialog.show();
        });
        builder.show();
    }

    /**
     * Callback when the user interacts with the Wi-Fi dialog
     */
    public interface WifiActionListener {
        /**
         * @param v View
         * @param password Wi-Fi Password
         * @param wifi Wi-Fi object
         */
        void onConfirm(View v, String password, WifiApInfo wifi);

        /**
         * @param v View
         */
        void onCancel(View v);
    }

    /**
     * Show Wi-Fi settings dialog
     */
    public void showWifiDialog(ArrayList<WifiApInfo> networks, WifiActionListener callback) {
        this.wifiList  = networks;
        this.ssidNames = new String[this.wifiList.size()];
        this.callback  = callback;

        dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setTitle(context.getText(R.string.dialog_ManagWiFiNetworks));
        dialog.setIcon(android.R.drawable.ic_menu_more);

        dialogView = dialog.getLayoutInflater().inflate(R.layout.manage_device_wifi, null);
        dialog.setView(dialogView);

        ssidSpinner = dialogView.findViewById(R.id.spinWiFiSSID);
        signalText = dialogView.findViewById(R.id.txtWiFiSignal);
        securityText = dialogView.findViewById(R.id.txtWiFiSecurity);
        passwordEdit = dialogView.findViewById(R.id.edtWiFiPassword);

        CheckBox showPswCheckBox = dialogView.findViewById(R.id.chbShowHiddenPassword);

        Button confirmButton = dialogView.findViewById(R.id.btn_ok);
        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);

        for (int i = 0; i < wifiList.size(); ++i) {
            // Decodes the raw SSID bytes with the platform charset; trim strips leading and
            // trailing characters at or below a space, NUL padding included.
            ssidNames[i] = new String(wifiList.get(i).ssidBytes).trim();
        }

        // With no networks, the spinner, confirm button, password field and its checkbox are
        // disabled, leaving only Cancel usable.
        if (wifiList.size() == 0) {
            ssidSpinner.setEnabled(false);
            confirmButton.setEnabled(false);
            showPswCheckBox.setEnabled(false);
            passwordEdit.setEnabled(false);
        }

        ArrayAdapter ssidArrayAdapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_item, ssidNames);
        ssidArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ssidSpinner.setAdapter(ssidArrayAdapter);
        ssidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes wifiList directly because ssidNames was filled in the same
                // order; an rssi of 70 shows as "70 %".
                WifiApInfo wifi = wifiList.get(position);
                securityText.setText(securityName(wifi.enctype));
                signalText.setText(String.format("%s %%", wifi.rssi));
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });

        // Adds 5 dp to the checkbox's left padding, converted to pixels by screen density, e.g. 10
        // px at density 2.0.
        float scale = context.getResources().getDisplayMetrics().density;
        showPswCheckBox.setPadding(showPswCheckBox.getPaddingLeft() + (int) (5.0f * scale),
                              showPswCheckBox.getPaddingTop(),
                              showPswCheckBox.getPaddingRight(),
                              showPswCheckBox.getPaddingBottom());
        showPswCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecked masks the password with dots; checked shows it as plain text.
            if (!isChecked) {
                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            } else {
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        });

        confirmButton.setOnClickListener(v -> {
            String pwd = passwordEdit.getText().toString();
            String security = securityText.getText().toString();
            int minPasswordLen = context.getResources().getInteger(R.integer.wifi_password_length_min);
            int maxPasswordLen = context.getResources().getInteger(R.integer.wifi_password_length_max);

            // An empty password is rejected here only when the shown security label is neither
            // None nor Invalid. Those labels come from securityName, so renaming them there
            // changes this check. An empty password for an open network still reaches the length
            // test below and passes only if the minimum length resource is zero.
            if ((pwd.length() == 0) &&
                (!security.equalsIgnoreCase("None")) &&
                (!security.equalsIgnoreCase("Invalid"))) {
                Toast.makeText(context,
                    R.string.tips_all_field_can_not_empty,
                Toast.LENGTH_SHORT).show();
            } else if ((pwd.length() < minPasswordLen) || (pwd.length() > maxPasswordLen)) {
                Toast.makeText(context,
                    String.format(context.getString(R.string.tips_fail_set_password_length),
                        minPasswordLen, maxPasswordLen),
                Toast.LENGTH_SHORT).show();
            } else {
                // The dialog closes before the callback, which receives the inflated view, the
                // typed password and the network at the spinner's current position.
                dialog.dismiss();
                if (this.callback != null) {
                    this.callback.onConfirm(dialogView, pwd, wifiList.get(ssidSpinner.getSelectedItemPosition()));
                }
            }
        });

        cancelButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (this.callback != null) {
                this.callback.onCancel(dialogView);
            }
        });
    }

    /**
     * @param secure Secure option byte
     * @return Corresponding name
     */
    private String securityName(byte secure) {
        // Maps the enctype code to the label shown in the security field. The exact strings None
        // and Invalid are matched in the confirm handler, and any unlisted code falls back to the
        // localized Unknown text.
        String sName;

        if (secure == 0) {
            sName = "Invalid";
        }
        else if (secure == 1) {
            sName = "None";
        }
        else if (secure == 2) {
            sName = "WEP";
        }
        else if (secure == 6) {
            sName = "WPA2 AES";
        }
        else if (secure == 5) {
            sName = "WPA2 TKIP";
        }
        else if (secure == 4) {
            sName = "WPA AES";
        }
        else if (secure == 3) {
            sName = "WPA TKIP";
        }
        else {
            sName = context.getText(R.string.Unknown).toString();
        }

        return sName;
    }
}
