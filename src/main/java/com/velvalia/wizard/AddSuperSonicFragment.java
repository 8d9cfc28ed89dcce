/*
 * Inflates the page after the kit's tips and maps its controls to actions. The title-bar back
 * button goes through send, while Next and the manual button go through sendOnClick. The page has
 * no close action and keeps no state.
 */
package com.velvalia.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomslabs.sighthd.R;

/**
 * The battery camera kit's step after its tips: the kit is on the home network, so Next reports
 * 5 (search the LAN for its camera) and "add manually" reports 2; back reports 11 (the tips).
 */
public class AddSuperSonicFragment extends WizardPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_super_sonic, container, false);
        wizard().setupTitleBar(view, R.string.sc_title_setup, (v) -> send(11), null);
        sendOnClick(view, R.id.btnSuperSonicNext, 5);
        sendOnClick(view, R.id.btnSuperSonicManual, 2);
        return view;
    }
}
