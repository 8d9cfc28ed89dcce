package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

/**
 * The battery camera kit's first page: Next reports 11 (the kit's tip pages); the title bar's
 * back button returns to the wizard's start.
 */
public class AddBatCameraKitFragment extends Fragment {

    SensorSelectListener callback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_bat_camera_kit, container, false);
        ((FragmentActivityWizard) requireActivity()).setupTitleBar(view, R.string.sc_title_setup, (v) -> ((FragmentActivityWizard) requireActivity()).showWizardStart(), null);
        view.findViewById(R.id.btnBatCamKitNext).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 11);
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
