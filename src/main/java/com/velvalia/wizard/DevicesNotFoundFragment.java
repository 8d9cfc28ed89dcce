/*
 * Inflates the not-found page. The title bar has a close action that ends the wizard and no back
 * action. The two buttons report their actions through sendOnClick, and the host decides whether
 * to rescan or open the manual page.
 */
package com.velvalia.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomslabs.sighthd.R;

/**
 * Shown when the search for the camera's Wi-Fi timed out: "search again" reports 15 (rescan and
 * back to the add page), "add manually" reports 2.
 */
public class DevicesNotFoundFragment extends WizardPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_devices_not_found, container, false);
        wizard().setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> wizard().closeWizard());
        sendOnClick(view, R.id.btnNotFoundRetry, 15);
        sendOnClick(view, R.id.btnNotFoundManual, 2);
        return view;
    }
}
