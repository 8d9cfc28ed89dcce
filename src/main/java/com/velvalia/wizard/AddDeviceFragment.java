/*
 * Presents the add-device wizard page and turns each of its three buttons into an action code for
 * the host activity, sent through SensorSelectListener.onSensorSelected(Bundle) under the key
 * "action". On resume it also reports action 17 while the host's scan result list is empty. The
 * callback is assigned in onAttach, so the host must be a FragmentActivityWizard and clicks must
 * come after attachment.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import java.util.Objects;

public class AddDeviceFragment extends Fragment {

    /**
     * Holds the host activity and stays null until one of the onAttach overloads runs; every click
     * handler dereferences it.
     */
    SensorSelectListener callback = null;

    @Override
    public void onResume() {
        super.onResume();

        // While the host has no scan results, action 17 is reported every time onResume() runs.
        // requireNonNull throws if getActivity() returns null.
        if (((FragmentActivityWizard) Objects.requireNonNull(getActivity())).getScanResults().size()==0) {
            // no scan results yet
            Bundle bundle = new Bundle();
            bundle.putInt("action", 17);
            callback.onSensorSelected(bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.setting_wizard_page_add_device, container, false);
        view.findViewById(R.id.btnWizardAddDeviceFromLan).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 5);
            callback.onSensorSelected(bundle);
        });

        view.findViewById(R.id.tvSettingWizardPageAddDeviceTipsSearchWifiDirect).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 12);
            callback.onSensorSelected(bundle);
        });

        view.findViewById(R.id.btnSettingWizardPageAddDeviceTipsSearchLan).setOnClickListener((v) -> {
            Bundle bundle = new Bundle();
            bundle.putInt("action", 2);
            callback.onSensorSelected(bundle);
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any Activity host is cast to FragmentActivityWizard, so the host must be that class or a
        // subclass.
        if ( context instanceof Activity)
            callback = (FragmentActivityWizard)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assigns the callback here only below API level 23; at 23 and above the Context overload
        // above is relied on.
        if (Build.VERSION.SDK_INT<23)
            callback = (FragmentActivityWizard)activity;
    }

}
