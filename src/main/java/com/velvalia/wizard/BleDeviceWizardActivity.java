/*
 * Reuses the whole wizard activity but enters the Bluetooth path directly. The first
 * showWizardStart is turned into action 31, action 2 ends the activity instead of opening the
 * manual page, and every other action goes to the wizard unchanged.
 */
package com.velvalia.wizard;

import android.os.Bundle;

/**
 * The Bluetooth camera setup on its own (started by the wizard for request 1): the wizard's BLE path
 * without the menu. It ends with RESULT_OK and the saved camera's "P2PDev_id", or with result 1 when
 * the user asks to add the camera manually (the caller then opens the settings page).
 */
public class BleDeviceWizardActivity extends FragmentActivityWizard {
    private boolean started = false;

    @Override
    protected void showWizardStart() {
        // Later calls do nothing, so action 31 is sent only once per activity.
        if (started) {
            return;
        }
        started = true;
        Bundle b = new Bundle();
        b.putInt("action", 31);
        onSensorSelected(b);
    }

    @Override
    public void onSensorSelected(Bundle b) {
        if (b.getInt("action") == 2) {
            setResult(1);
            finish();
            return;
        }
        super.onSensorSelected(b);
    }
}
