/*
 * Reads the stored lock value once in onCreate, creating an empty record when there is none, and
 * save writes a new value to the same record id. The first character gives the switch state and
 * the rest is the PIN, for example "11234" shows the lock on with PIN 1234. Turning the lock on
 * needs a valid PIN entered twice; turning it off needs none.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import com.atomslabs.sighthd.R;

import core.device.DeviceDb;
import core.device.TabParaInfo;

/**
 * PIN lock page: turns the start-up PIN lock on (with a new 4-digit PIN, entered twice) or off.
 * The setting is the DeviceDb "tabPara" value: '1' + PIN when on, '0' + PIN when off.
 */
public class ActivityPasscodeLock extends Activity {

    private static final int PIN_LENGTH = 4;

    /**
     * -1 until onCreate either reads or inserts the record.
     */
    private long tabParaId = -1;
    private String storedPin = "";
    private Switch lockSwitch;
    private EditText pinInput;
    private EditText pinConfirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode_lock_setting);

        lockSwitch = findViewById(R.id.passcodeLockSwitch);
        pinInput = findViewById(R.id.passcodeLockPin);
        pinConfirmInput = findViewById(R.id.passcodeLockPinConfirm);

        DeviceDb deviceDb = DeviceDb.getInstance(this);
        TabParaInfo tabPara = deviceDb.getTabPara();
        if (tabPara == null) {
            // A new empty record leaves the switch off and storedPin empty.
            tabParaId = DeviceDb.insertTabPara(this, "");
        } else {
            tabParaId = tabPara.getId();
            String value = tabPara.getValue();
            // An empty value reads as off.
            lockSwitch.setChecked(value.length() > 0 && value.charAt(0) == '1');
            storedPin = value.length() > 1 ? value.substring(1) : "";
        }

        findViewById(R.id.passcodeLockSave).setOnClickListener(v -> save());
        findViewById(R.id.passcodeLockCancel).setOnClickListener(v -> finish());
    }

    private void save() {
        // Turning the lock off keeps the previous PIN after the '0', for example "11234" becomes
        // "01234".
        if (!lockSwitch.isChecked()) {
            DeviceDb.updateTabPara(this, tabParaId, "0" + storedPin);
            Toast.makeText(this, R.string.passcode_lock_off, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String pin = pinInput.getText().toString();
        // Exactly four ASCII digits are accepted: "0427" passes, while "123" and "12a4" fail.
        if (!pin.matches("[0-9]{" + PIN_LENGTH + "}")) {
            Toast.makeText(this, R.string.passcode_lock_pin_digits, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!pin.equals(pinConfirmInput.getText().toString())) {
            Toast.makeText(this, R.string.passcode_lock_pin_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        DeviceDb.updateTabPara(this, tabParaId, "1" + pin);
        Toast.makeText(this, R.string.passcode_lock_on, Toast.LENGTH_SHORT).show();
        finish();
    }
}
