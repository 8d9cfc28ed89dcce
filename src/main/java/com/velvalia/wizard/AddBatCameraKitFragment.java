/*
 * Builds the kit's first page from its layout and hands its controls to the WizardPage helpers.
 * Nothing is kept in fields, so every recreation of the view wires the buttons anew. The title bar
 * gets no close action (null).
 */
package com.velvalia.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.atomslabs.sighthd.R;

/**
 * The battery camera kit's first page: Next reports 11 (the kit's tip pages); the title bar's
 * back button returns to the wizard's start.
 */
public class AddBatCameraKitFragment extends WizardPage {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_bat_camera_kit, container, false);
        wizard().setupTitleBar(view, R.string.sc_title_setup, (v) -> wizard().showWizardStart(), null);
        sendOnClick(view, R.id.btnBatCamKitNext, 11);
        return view;
    }
}
