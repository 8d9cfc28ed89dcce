package com.velvalia.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.atomslabs.sighthd.R;

import core.device.NetworkHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * this fragment represents the device searching page in setting wizard
 */
public class DeviceSearchFragment extends Fragment {


    /** calling activity to receive the user selection from this fragment */
    SensorSelectListener host = null;


    /** results from WIFI scanning and BT LE scanning */
    List<ScanResult> wifiResults = new ArrayList<>();
    List<BluetoothDevice> bleDevices = new ArrayList<>();

    /** a TextView named "ssid - connecting...", displayed during connection */
    private TextView statusText;

    /** indicator of searching action on waiting page */
    private AnimationDrawable scanAnimation = null;

    /** multiple matched devices that user needs to select from */
    public AlertDialog searchDialog;

    /** the device user chose to connect */
    public int selectedIndex = 0;

    /** turning on auto join of device if the existing saved network is found */
    public boolean autoConnectEnabled = false;


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * once the fragment is paused, dismiss the popup dialog
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        if(searchDialog != null && searchDialog.isShowing()){
            searchDialog.dismiss();
            searchDialog = null;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Decides on creation how to connect: auto-join, direct connection or a picker. statusText and
     * scanAnimation are assigned before any connect call because both connect methods use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View page = inflater.inflate(R.layout.setting_wizard_page_searching_device, container, false);

        statusText = page.findViewById(R.id.tvSettingWizardPageSearchingDeviceTitle);

        ImageView scan = page.findViewById(R.id.ivSettingWizardPageSearchingScanning);

        scanAnimation = (AnimationDrawable) scan.getDrawable();

        bleDevices = ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).getBleDevices();

        List<ScanResult> results = ((FragmentActivityWizard)Objects.requireNonNull(getActivity())).getScanResults();

        // Auto-join needs autoConnectEnabled, at least one result and API 29 or later. Here
        // selectedIndex indexes the unfiltered scan list and must be within its size.
        if(results.size() > 0 && autoConnectEnabled && Build.VERSION.SDK_INT >= 29){
            NetworkHelper wifi = new NetworkHelper(getActivity().getApplicationContext());
            String autoJoinSsid = wifi.getSsid();
            String prospectiveSsid = results.get(selectedIndex).SSID;
            if(autoJoinSsid.equals(prospectiveSsid)){
                // 连接之前自动关闭对话框
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                    searchDialog = null;
                }

                // Skips filtering and the picker when the phone is already on the selected
                // device's network.
                wifiResults = results;
                connectWifiDevice(selectedIndex);
                return page;
            }
        }

        // Must come after bleDevices is read, since the filter compares SSIDs against the BLE
        // names.
        wifiResults = filterKnownWifi(results);

        // Worked cases: 1 Wi-Fi and 0 BLE connects over Wi-Fi, and 0 and 1 connects over BLE. 1
        // and 1 totals 2 and opens the picker. 0 and 0 does nothing, and the page stays on
        // searching.
        if(wifiResults.size() == 1 && bleDevices.size() <= 0){
            // connect to WIFI directly if there's only one available
            // and no BLE device found
            connectWifiDevice(0);

        } else if (wifiResults.size() <= 0 && bleDevices.size() == 1) {
            // if there's only one BLE device, connect directly
            connectBleDevice(0);
        } else if(wifiResults.size() + bleDevices.size() > 1) {
                // if there're multiple devices, we need to let user choose
                showDevicePicker();
        }


        return page;
    }


    /**
     * pop up a dialog window and provide a list of the scanned
     * Wi-Fi and BLE devices to choose from
     */
    public void showDevicePicker(){

        AlertDialog dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT).create();
        dialog.setTitle("Select Smart Device");
        dialog.setIcon(android.R.drawable.ic_menu_more);

        View view = dialog.getLayoutInflater().inflate(R.layout.search_dev, null);

        dialog.setView(view);

        // create two list views for different connection mode in the popup dialog
        ListView list = view.findViewById(R.id.lstSearchResult);
        ListView bleList = view.findViewById(R.id.lstBleSearchResult);

        Button backButton = view.findViewById(R.id.btn_back);
        View rescanButton = view.findViewById(R.id.btn_again);

        rescanButton.setVisibility(View.GONE);



        list.setAdapter(new WifiScanAdapter(dialog.getLayoutInflater()));
        bleList.setAdapter(new BleDeviceAdapter(dialog.getLayoutInflater()));

        // position is an index into wifiResults, the filtered list the adapter shows.
        list.setOnItemClickListener((parent, view1, position, id) -> {
            connectWifiDevice(position);
            dialog.dismiss();
        });

        // position is an index into bleDevices.
        bleList.setOnItemClickListener((parent, view1, position, id) -> {
            connectBleDevice(position);
            dialog.dismiss();
        });

        // Closing the picker without a choice reports action 1 to the host.
        backButton.setOnClickListener((v) -> {
            dialog.dismiss();
            Bundle dlgInfo = new Bundle();
            dlgInfo.putInt("action", 1);
            host.onSensorSelected(dlgInfo);
        });

        dialog.show();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // host is assigned to access the callback onSensorSelected() function
        if (context instanceof Activity){
            host = (FragmentActivityWizard) context;
        }
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);

        // host is assigned to access the callback onSensorSelected() function
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            host = (FragmentActivityWizard) activity;
        }
    }

    /**
     * inflate and format the AP list so that it can be displayed in a list view
     */
    private class WifiScanAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        WifiScanAdapter(LayoutInflater inflater){
            super();
            this.inflater = inflater;
        }

        /**
         * Reads the field on each call, so the adapter follows whatever list wifiResults refers to
         * at that moment.
         */
        @Override
        public int getCount() {
            return wifiResults.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScanResultViewHolder holder;
            if (convertView == null) {
                // if this is the first inflated view, save the layout for later reuse
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                holder = new ScanResultViewHolder();
                holder.nameView = convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            }else {
                holder = (ScanResultViewHolder) convertView.getTag();
            }
            ScanResult result = wifiResults.get(position);
            holder.nameView.setText(result.SSID);
            return convertView;
        }

        public final class ScanResultViewHolder {
            public TextView nameView;
        }
    }

    private class BleDeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        BleDeviceAdapter(LayoutInflater inflater) {
            super();
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return bleDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return bleDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            DeviceViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.search_dev_result, null);
                holder = new DeviceViewHolder();
                holder.nameView = view.findViewById(R.id.did);
                view.setTag(holder);
            } else {
                holder = (DeviceViewHolder) view.getTag();
            }
            holder.nameView.setText(bleDevices.get(position).getName());
            return view;
        }

        public final class DeviceViewHolder {
            public TextView nameView;
        }
    }

    /**
     * The status line shows FragmentActivityWizard.getCurrentSsid(), not the SSID of the chosen
     * entry.
     */
    private void connectWifiDevice(int position){
        scanAnimation.start();

        Bundle dlgInfo = new Bundle();
        dlgInfo.putInt("action", 13);
        dlgInfo.putInt("index", ((FragmentActivityWizard) getActivity()).getScanResults().indexOf(wifiResults.get(position)));
        host.onSensorSelected(dlgInfo);

        // update status text
        statusText.setText(FragmentActivityWizard.getCurrentSsid() +" "+ getString(R.string.tips_setting_wizard_connecting_to_device));
    }

    /**
     * position must be within bleDevices, because it is read again for the status text after the
     * host is told.
     */
    private void connectBleDevice(int position){
        scanAnimation.start();


        Bundle dlgInfo = new Bundle();
        dlgInfo.putInt("action", 21);
        dlgInfo.putInt("index", position);
        host.onSensorSelected(dlgInfo);

        // update status text
        statusText.setText(bleDevices.get(position).getName() + " " + getString(R.string.tips_setting_wizard_connecting_to_device));
    }

    /**
     * Drops Wi-Fi results whose SSID occurs anywhere in the joined BLE names. With BLE names
     * "CamA" and "CamB" the text is "CamACamB", so "CamB" and also "mAC" are dropped while "CamC"
     * is kept. A device without a name adds the text "null".
     */
    public List<ScanResult> filterKnownWifi(List<ScanResult> results){

        // If either list is empty, the given list itself is returned, not a copy.
        if(bleDevices.size() <=0)
            return results;

        if(results.size() <=0)
            return results;

        StringBuffer sb = new StringBuffer();
        for(BluetoothDevice bd:bleDevices){
            String btName = bd.getName();
            sb.append(btName);
        }


        List<ScanResult> availableList = new ArrayList<>();

        for(ScanResult sr : results){
            String scanSsid = sr.SSID;
            if(!sb.toString().contains(scanSsid)){
                availableList.add(sr);
            }
        }

        return availableList;
    }
}
