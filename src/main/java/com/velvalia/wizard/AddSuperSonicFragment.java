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
 * The battery camera kit's step after its tips: the kit is on the home network, so Next reports
 * 5 (search the LAN for its camera) and "add manually" reports 2; back reports 11 (the tips).
 */
public class AddSuperSonicFragment extends Fragment {

    SensorSelectListener callback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_wizard_page_add_super_sonic, container, false);
        ((FragmentActivityWizard) requireActivity()).setupTitleBar(view, R.string.sc_title_setup, (v) -> send(11), null);
        view.findViewById(R.id.btnSuperSonicNext).setOnClickListener((v) -> send(5));
        view.findViewById(R.id.btnSuperSonicManual).setOnClickListener((v) -> send(2));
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
