/*
 * Base class for the wizard's pages. It finds the host activity, turns button clicks into action
 * bundles for the host's onSensorSelected, and lists the camera's networks for a single choice
 * whose checked row maps back to a WifiApInfo. The networks field is the state that showNetworks
 * and chosenNetwork share.
 */
package com.velvalia.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import core.protocol.ioctrl.WifiApInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A page written for the wizard: it reports its actions to the host FragmentActivityWizard as a
 * bundle with int "action".
 */
public class WizardPage extends Fragment {

    /**
     * Set in onAttach. send and the pages' own bundles call it directly, so actions can be
     * reported only while the page is attached.
     */
    SensorSelectListener callback = null;

    /** The networks the camera reported, as listed by showNetworks. */
    protected final List<WifiApInfo> networks = new ArrayList<>();

    protected FragmentActivityWizard wizard() {
        // requireActivity throws when the fragment is detached, and the cast requires the host to
        // be a FragmentActivityWizard.
        return (FragmentActivityWizard) requireActivity();
    }

    protected void send(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        callback.onSensorSelected(bundle);
    }

    /** A click on buttonId in view reports action. */
    protected void sendOnClick(View view, int buttonId, int action) {
        view.findViewById(buttonId).setOnClickListener((v) -> send(action));
    }

    /** Lists the camera's networks (FragmentActivityWizard.getWifiApList()) for a single choice. */
    protected ListView showNetworks(View view, int listId) {
        // Cleared first so that a second call, from a recreated view, does not append the networks
        // again; row i of the list is networks.get(i).
        networks.clear();
        networks.addAll(FragmentActivityWizard.getWifiApList());
        List<String> names = new ArrayList<>();
        for (WifiApInfo ap : networks) {
            // Each row is the record's getString(0) text, two blanks, then the rssi in brackets
            // with a percent sign, for example "...  (72%)".
            names.add(ap.getString(0) + "  (" + ap.rssi + "%)");
        }
        ListView wifiList = view.findViewById(listId);
        wifiList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, names));
        wifiList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return wifiList;
    }

    /** The checked network, or null when none is checked or it needs a password and none is given. */
    protected WifiApInfo chosenNetwork(ListView wifiList, String wifiPassword) {
        int position = wifiList.getCheckedItemPosition();
        // getCheckedItemPosition gives -1 when no row is checked. The upper bound guards against a
        // list that no longer matches networks.
        if (position < 0 || position >= networks.size()) {
            return null;
        }
        WifiApInfo ap = networks.get(position);
        // security 1 = an open network, which has no password
        return wifiPassword.isEmpty() && ap.enctype != 1 ? null : ap;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means that an attached activity must be a FragmentActivityWizard; any other
        // activity throws a ClassCastException here.
        if (context instanceof Activity)
            callback = (FragmentActivityWizard) context;
    }
}
