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
 * Shown when the search for the camera's Wi-Fi timed out: "search again" reports 15 (rescan and
 * back to the add page), "add manually" reports 2.
 */
public class DevicesNotFoundFragment extends Fragment {

    SensorSelectListener callback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_devices_not_found, container, false);
        ((FragmentActivityWizard) requireActivity()).setupTitleBar(view, R.string.setting_wizard_title_setup_camera, null, (v) -> ((FragmentActivityWizard) requireActivity()).closeWizard());
        view.findViewById(R.id.btnNotFoundRetry).setOnClickListener((v) -> send(15));
        view.findViewById(R.id.btnNotFoundManual).setOnClickListener((v) -> send(2));
        return view;
    }

    private void send(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        callback.onSensorSelected(bundle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity)
            callback = (FragmentActivityWizard) context;
    }
}
