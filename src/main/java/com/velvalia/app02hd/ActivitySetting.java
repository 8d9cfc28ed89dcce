/*
 * Edits an existing camera entry or adds a new one. Any launch extras mean edit mode, where the
 * device is looked up by index; with no extras a blank device is created. For a connected device
 * the activity registers itself as a MessageSink, so device replies posted to postMessage from any
 * thread are replayed on the main thread by handler, which fills the email, event-notify and arm
 * controls. The DID field can be filled by LAN search on a background thread, by QR scan (an
 * embedded scanner dialog or IntentIntegrator) or by hand, and a long press on search joins a
 * nearby access point. Save validates the fields, writes them into the CameraDevice, stores them
 * through DeviceDb and returns extras to the caller.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.atomslabs.sighthd.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.kyleduo.switchbutton.SwitchButton;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamStore;
import com.sensorcam.wizard.FirstGuideOnActivity;

import core.account.password.PasswordSettingLauncher;
import core.ui.dialog.DeviceDialogs;
import app.device.DidCodec;
import core.device.DeviceDb;
import core.device.MessageSink;
import core.device.CameraDevice;
import core.device.DeviceManager;
import core.device.util.DialogFactory;
import core.text.TextFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * As a MessageSink, device callbacks arrive at postMessage and are re-dispatched through handler,
 * so every UI change from device messages happens on the main thread.
 */
public class ActivitySetting extends Activity implements MessageSink {

    private String logTag = ActivitySetting.class.getSimpleName();

    private TextView saveTv, cancelTv, searchTv;
    private AlertDialog searchDialog;
    private ProgressDialog searchProgress;
    private Context context = null;
    /**
     * When true, LAN search keeps DIDs that DeviceManager already holds, and LanResultAdapter rows
     * show DID, model and IP instead of the DID alone.
     */
    private boolean includeExisting = false;
    /**
     * When true, DIDs are shown in DidCodec-encoded form in the field, the QR image and the search
     * rows; save decodes 18 to 24 character input back to a plain DID.
     */
    private boolean didEncoded = false;
    /**
     * editMode is set by loadDevice when launch extras exist and picks update versus insert in
     * save; needReconnect is set by save when the DID or password changed and is returned to the
     * caller.
     */
    private boolean editMode = false,  needReconnect=false;
    private CameraDevice device = null;
    /**
     * Index into DeviceManager read from P2PDev_index; it stays -1 in add mode and is echoed back
     * in result intents.
     */
    private int  deviceIndex =-1;

    private LinearLayout advanceLayout ;
    private TableRow emailRow, eventNotifyRow, disarmRow;
    private Button advanceButton ;
    private Bitmap qrBitmap=null;
    /**
     * Holds the last DID picked by search or scan, or read by the save click. The embedded scanner
     * ignores a scan equal to it, and save reads the field only when it is still null.
     */
    private String devId = null;
    private EditText camNameEdit, devIdEdit, pwdEdit, camModelEdit;
    private ImageView armImage,barcodeImage;
    private boolean armEnabled;
    private SwitchButton emailSwitch;
    private CheckBox eventNotifyCheck;

    /**
     * Static and shared with WifiResultAdapter: scanWifi replaces it and filters it in place, and
     * the adapter reads it on each bind.
     */
    private static List<ScanResult> scanResults = new ArrayList<>();
    private static WifiManager wifiManager=null;
    private ProgressDialog wifiProgress = null;

    private List<SearchLAN_Result> lanResults = new ArrayList<SearchLAN_Result>();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
        // Request 9 results: 1002 puts the new password into the field, 10 forwards the device
        // index and a countdown (200 when no data) to the caller with result 10 and closes, and
        // 1404 closes after a short delay. Result 0 does nothing.
        if (requestCode == 9) {
            if (resultCode == 0) {

            } else if (resultCode == 1002) {
                if (data != null) {
                    // 密码变更成功
                    String newPwd = data.getStringExtra("newPassword");
                    Log.d(logTag, "onActivityResult, newPassword set?" + (newPwd != null) + " edtViewPwd is null?" + (pwdEdit == null));
                    if (pwdEdit != null && newPwd != null) {
                        pwdEdit.setText(newPwd);
                    }
                }
            } else if (resultCode == 10) {
                Intent intent = new Intent();
                intent.putExtra("P2PDev_index", deviceIndex);
                intent.putExtra("countdown", data != null ? data.getIntExtra("countdown", 200) : 200);
                setResult(10, intent);
                finish();
            }
            else if(resultCode==1404)
            {
                // Finishing is delayed by 1000 ms rather than done at once.
                new android.os.Handler().postDelayed(()-> finish(), 1000);
            }
        }
        else if (requestCode == IntentIntegrator.REQUEST_CODE) {
            // The content is passed on even when empty or null; applyScannedDid does nothing for
            // null and shows a wrong-DID toast for text that never becomes a valid DID.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                // handle scan result
                String result = scanResult.getContents();
                applyScannedDid(result);
            }
        }
        else if(requestCode==PasswordSettingLauncher.REQUEST_CODE){
            if(data!=null &&resultCode==RESULT_OK)
            {
                // Only password type 1001 with both passwords present reaches the device; the
                // strings are sent as bytes in the platform default charset.
                int passwordType = data.getIntExtra("passwordType", -1);
                String oldPwd = data.getStringExtra("oldPwd");
                String newPwd = data.getStringExtra("newPwd");
                if(passwordType==1001&& oldPwd!=null&& newPwd!=null)
                {
                    device.changePassword(oldPwd.getBytes(),newPwd.getBytes());
                }
            }
        }

        // The base class is called after all branches so the handling above runs first.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        context = this;
        // Order matters: bindViews fills the fields loadDevice writes to, and loadDevice runs
        // before bindListeners so its setChecked calls do not fire the email and event-notify
        // listeners and write the same values back to the device.
        bindViews();
        loadDevice();
        bindListeners();
        camNameEdit.requestFocus();
    }

    /** The sink that onStop removed is added again, as loadDevice adds it for a connected device. */
    @Override
    protected void onResume() {
        super.onResume();
        if (device != null && device.isConnected()) {
            device.registerListener(this);
        }
    }

    @Override
    protected void onStop() {
        // Unregistering stops device messages from reaching this screen while it is hidden. A
        // non-empty model field is saved uppercased, so "ab12" becomes "AB12"; an empty field
        // leaves the model as it was.
        super.onStop();
        if (device != null) {
            device.unregisterListener(this);
            String camModel=camModelEdit.getText().toString().toUpperCase();
            if(camModel.length()>0)
            {
                device.setModel(camModel);
            }
        }
    }

    private boolean isFilteredCamera(String did){
        // Matching is done by DeviceManager.matchesAny against the camera_did_filter resource
        // array; save and the LAN callback both use it.
        final String[] list = getResources().getStringArray(R.array.camera_did_filter);
        return DeviceManager.matchesAny(did, list);
    }

    private void loadDevice() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Both rows start hidden; handler case 18 shows them once the device sends its settings.
        emailRow.setVisibility(View.GONE);
        eventNotifyRow.setVisibility(View.GONE);
        if (bundle != null) {
            try {
                // Any extras at all select edit mode, even without P2PDev_index, in which case the
                // index stays -1.
                editMode = true;
                deviceIndex = intent.getIntExtra("P2PDev_index", -1);
                device = DeviceManager.getDevice(deviceIndex);

                if (device != null) {
                    camNameEdit.setText(device.getName());
                    devId=device.getDid();
                    devIdEdit.setText(didEncoded ? DidCodec.encode(devId) : devId);
                    pwdEdit.setText(device.getPassword());

                }
                else{
                    // When no device is returned, only the advanced layout is disabled and the
                    // fields stay empty.
                    advanceLayout.setEnabled(false);
                }


            } catch (Exception e) {
               // An exception during lookup is reported and loading goes on with whatever device
               // holds at that point.
               ErrorReporter.show(context,"Exception:"+e.getMessage());
            }

            // Settings, arm state and listener registration are handled only for a device that is
            // currently connected; otherwise the else branch below disables the controls.
            if(device!=null && device.isConnected()) {

               // The advanced entry is offered for devices that report advanced-settings support
               // or are sensor cams; otherwise its layout is made invisible but keeps its space.
               if(device.getCapabilities().supportsAdvancedSettings()|| device.isSensorCam()) {
                   if (device.isConnected()) {
                       advanceButton.setVisibility(View.VISIBLE);
                       advanceButton.setEnabled(true);
                   } else {
                       advanceButton.setEnabled(false);
                   }
               }
               else{
                   advanceLayout.setVisibility(View.INVISIBLE);
               }

                if (device.getCapabilities().supportsEmailAlert()) {
                    emailSwitch.setChecked(device.isEmailAlertEnabled());
                }
                else{
                    emailRow.setVisibility(View.GONE);
                }
                eventNotifyCheck.setChecked(device.isEventNotifyEnabled());

                // Registered before requesting settings so that the reply (message 18) reaches
                // this screen. onStop unregisters it and onResume registers it again.
                device.registerListener(this);
                // Sensor cams get no settings request here, so for them case 18 arrives only if
                // the device sends it unasked.
                if (!device.isSensorCam()) {
                    device.requestDeviceSettings();
                }
                //check if device shows arm button
                armEnabled=DeviceManager.isArmSupported(device
                        ,getResources().getStringArray(R.array.arm_filter_list)
                        ,getResources().getStringArray(R.array.arm_exception_list));

                // The arm row is shown only when arm is supported and the state is already known;
                // -1 means unknown, in which case the state is requested and case 189 in handler
                // shows the row when the reply arrives.
                disarmRow.setVisibility(armEnabled&&device.getArmState()!=-1?View.VISIBLE:View.GONE);
                if(armEnabled) {
                    //query the cam to get arm state, if arm state==-1
                    if (device.getArmState() == -1) {
                        device.requestArmState();
                    } else {
                        updateArmImage(device.getArmState() == 1, false);
                    }
                }
            }
            else{
                // A disconnected device gets no settings or arm state, so those controls are
                // hidden or disabled rather than showing stale values.
                disarmRow.setVisibility(View.GONE);
                advanceLayout.setVisibility(View.INVISIBLE);
                emailSwitch.setEnabled(false);
                eventNotifyCheck.setEnabled(false);
            }

        } else {
            emailSwitch.setEnabled(false);
            eventNotifyCheck.setEnabled(false);
            disarmRow.setVisibility(View.GONE);
            advanceLayout.setVisibility(View.GONE);
            // A blank device lets the QR step and other code use device without null checks. The
            // save click replaces it with CameraDevice.create for the entered DID.
            device = new CameraDevice(context);
        }

        //delay operation
        devIdEdit.post(()-> {
            if(device!=null && barcodeImage!=null) {
                int imageHeight = (int) (devIdEdit.getHeight() * 0.8);
                barcodeImage.getLayoutParams().height = imageHeight;
                barcodeImage.getLayoutParams().width = imageHeight;
                barcodeImage.requestLayout();
                int qrCodeSize = (int) (devIdEdit.getHeight() * 1.1);
                qrBitmap = createQrBitmap(context, didEncoded ? DidCodec.encode(device.getDid()) : device.getDid(), qrCodeSize);

                if (qrBitmap != null) {
                    barcodeImage.setImageBitmap(qrBitmap);
                }
            }
        });
    }

    private void bindViews() {
        findViewById(R.id.actionBarBtnBack).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.actionBarTitle)).setText(R.string.setting_title);

        cancelTv = findViewById(R.id.setting_tv_cancel);
        saveTv = findViewById(R.id.setting_tv_save);
        searchTv = findViewById(R.id.setting_tv_search);
        advanceButton =findViewById(R.id.btn_advance);
        advanceLayout = findViewById(R.id.linoutAdvance);
        camNameEdit = findViewById(R.id.cam_name);
        devIdEdit = findViewById(R.id.dev_id1);
        pwdEdit = findViewById(R.id.view_pwd);
        camModelEdit =findViewById(R.id.cam_model);
        armImage = findViewById(R.id.imageViewArm);
        barcodeImage = findViewById(R.id.settingBarcode);
        emailSwitch = findViewById(R.id.check_email);
        eventNotifyCheck = findViewById(R.id.check_event_notify);
        emailRow = findViewById(R.id.TableRow_email);
        eventNotifyRow = findViewById(R.id.TableRow_eventnotify);
        disarmRow = findViewById(R.id.settingTableRowDisarm);
    }

    private void scanWifi ()
    {
            // startScan is asynchronous, so the list read right after it can come from an earlier
            // scan; the rescan button in the dialog calls this again.
            wifiManager.startScan();
            scanResults = wifiManager.getScanResults();
            if(scanResults.size()>0)
            {
                // The loop runs backwards so removing index i does not shift entries that are
                // still to be visited.
                for(int i=scanResults.size()-1;i>=0;i--)
                {
                    String ssid=scanResults.get(i).SSID;
                    boolean softAP=false;
                    // Only SSIDs starting with "HD-" or "SensorCam-" are kept; every other entry
                    // is removed from the shared list.
                    if(scanResults.get(i).SSID.startsWith("HD-")) {
                        softAP=true;
                    }
                    else if(scanResults.get(i).SSID.startsWith("SensorCam-"))
                    {
                        softAP=true;
                    }
                    if(!softAP)
                    {
                        scanResults.remove(i);
                    }

                    Log.v(logTag,"scanSoftAP, SSID:"+ssid+" removed?"+(!softAP));
                }
            }
    }

    /**
     * Binds the static scanResults list. Changes made by scanWifi show only after
     * notifyDataSetChanged, which the rescan button calls.
     */
    private class WifiResultAdapter extends BaseAdapter {
        final class ViewHolder{
            public TextView label;
        }
        private LayoutInflater inflater;
        WifiResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return scanResults.size() ;
        }

        @Override
        public Object getItem(int i) {
            return scanResults.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
                ViewHolder viewHolder ;
                // Recycled rows keep their label in a ViewHolder tag, so findViewById runs only
                // when a row is inflated.
                if (view == null) {
                    view = inflater.inflate(R.layout.search_dev_result,null);
                    viewHolder = new ViewHolder();
                    viewHolder.label = view.findViewById(R.id.did);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }
                viewHolder.label.setText(scanResults.get(index).SSID);
            return view;
        }
    }

    private void bindListeners() {
        // Attached after loadDevice has set the initial checked states; see onCreate.
        saveTv.setOnClickListener(saveClickListener);
        cancelTv.setOnClickListener(cancelClickListener);
        advanceButton.setOnClickListener(advanceClickListener);
        searchTv.setOnClickListener(searchClickListener);
        searchTv.setOnLongClickListener(searchLongClickListener);
        barcodeImage.setOnClickListener(barcodeClickListener);
        armImage.setOnClickListener(armClickListener);
        emailSwitch.setOnCheckedChangeListener(emailCheckListener);
        eventNotifyCheck.setOnCheckedChangeListener(eventNotifyCheckListener);
    }

    /**
     * The name must be non-blank. The password is only checked for being non-empty, so whitespace
     * passes here. In add mode the duplicate check uses the DID in the field, trimmed as save
     * normalizes it.
     */
    private View.OnClickListener saveClickListener = view -> {
        String camName = camNameEdit.getText().toString();
        if (camName.trim().length() == 0) {
            showTip(R.string.tips, R.string.tips_input_camname);
            return;
        }
        String pwd = pwdEdit.getText().toString();
        if (pwd.length() == 0) {
            showTip(R.string.tips, R.string.tips_input_password);
            return;
        }
        // The raw field text is stored here and is validated and normalized only inside save.
        devId = devIdEdit.getText().toString();
        if (!editMode) {
            String did = devId;
            // The duplicate check uses the normalized DID, so the same DID typed with different
            // spacing or format is still caught.
            if (DeviceManager.getInstance(context).containsDid(CameraDevice.normalizeDid(did))) {
                // device exists
                showTip(R.string.tips, R.string.tips_same_did);
                return;
            }
            // In add mode each save click builds a new device, discarding the blank one made in
            // loadDevice or one from an earlier click.
            device = CameraDevice.create(context, did);
        }
        // A boolean resource decides whether save runs at once or only after the Yes button of
        // showSaveConfirm.
        if (getResources().getBoolean(R.bool.settingShowSaveConfirmDialog)) {
            showSaveConfirm();
        } else {
            save();
        }
    };

    private View.OnClickListener searchClickListener = view -> showSearchDialog();

    private View.OnLongClickListener searchLongClickListener = view -> {
       // wifiManager is assigned here before scanWifi or the enable thread uses it; both depend on
       // this long press having run first.
       wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){
            final AlertDialog wifiDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
            wifiDialog.setTitle("Search Wi-Fi AP");
            wifiDialog.setIcon(android.R.drawable.ic_menu_more);

            View contentView = wifiDialog.getLayoutInflater().inflate(R.layout.search_dev, null);
            wifiDialog.setView(contentView);
            ListView lstSearchResult = contentView.findViewById(R.id.lstSearchResult);
            Button btnSearch = contentView.findViewById(R.id.btn_again);
            Button btnBack = contentView.findViewById(R.id.btn_back);
            scanWifi ();
            final WifiResultAdapter wifiAdapter = new WifiResultAdapter(wifiDialog.getLayoutInflater());
            lstSearchResult.setAdapter(wifiAdapter);
           lstSearchResult.setOnItemClickListener((parent,view1,position,id) -> {
                WifiConfiguration wifiConfiguration = new WifiConfiguration();
                final String quote = "\"";
                // WifiConfiguration expects the SSID wrapped in double quotes.
                wifiConfiguration.SSID = quote+scanResults.get(position).SSID + quote;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                String password = "12345678";

                // A value of 64 or more hex digits is passed unquoted as a raw key; anything else
                // is quoted and treated as a passphrase.
                if(!password.matches("[0-9A-Fa-f]{64,}")){
                    password = quote+password+quote;
                }
                wifiConfiguration.preSharedKey = password;
                // Updating a configuration is tried first; a negative id makes the code fall back
                // to addNetwork. In both paths the current network is disconnected before the new
                // one is enabled.
                int netID = wifiManager.updateNetwork(wifiConfiguration);
                boolean bRet = false;
                if ( netID >= 0 ) {

                    wifiManager.disconnect();

                    if ( wifiManager.enableNetwork(netID, true) )  {
                        bRet = wifiManager.reconnect();
                    }
                } else {
                    netID = wifiManager.addNetwork(wifiConfiguration);

                    wifiManager.disconnect();
                    if (netID >= 0){
                        if (wifiManager.enableNetwork(netID, true)) {
                            bRet = wifiManager.reconnect();
                        }
                    }
                }

               // The outcome is only logged and the dialog closes either way, so a failed join
               // gives the user no message.
               Log.d(logTag,"connect wifi-ap SSID="+ wifiConfiguration.SSID +" netId:"+netID+" succes="+bRet);
                wifiDialog.dismiss();
           });

            btnSearch.setOnClickListener(v -> {
                scanWifi ();
                wifiAdapter.notifyDataSetChanged();
            });
            btnBack.setOnClickListener(v -> wifiDialog.dismiss());

            wifiDialog.show();
        }
        else{
            wifiProgress = ProgressDialog.show(context, getString(R.string.tips_turn_on_wifi), getString(R.string.tips_wait_turn_on_wifi));
            // The thread switches Wi-Fi on, then polls the state every 100 ms for up to 100
            // rounds, about 10 seconds. An interrupt ends the loop at once.
            Thread th = new Thread(()->{
                    wifiManager.setWifiEnabled(true);
                    int count=100;
                    while(count>0 &&  wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
                    {
                        try{
                            Thread.currentThread().sleep(100);
                        }
                        catch(InterruptedException e){
                            count=0;
                        }
                        if(count<0){
                            ActivitySetting.this.handler.sendEmptyMessage(1002);
                        }
                        count = count-1;
                    }
                    // The progress dialog is closed through handler (case 1001) 5 seconds after
                    // the loop ends, whatever state Wi-Fi reached.
                    ActivitySetting.this.handler.sendEmptyMessageDelayed(1001, 5000);
            });
            th.start();
        }

        // Returning true consumes the long press, so the normal click (LAN search) does not also
        // fire.
        return true;
    };

    private  View.OnClickListener barcodeClickListener= view -> {
        // A resource flag picks the embedded scanner dialog or the IntentIntegrator scan activity,
        // whose result comes back to onActivityResult under IntentIntegrator.REQUEST_CODE.
        if(getResources().getBoolean(R.bool.custom_qr_code_ui)) {
            showQrScanner();
        }
        else{
            IntentIntegrator intentIntegrator = new IntentIntegrator(ActivitySetting.this);
            intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
            intentIntegrator.setOrientationLocked(true);
            intentIntegrator.setCameraId(0);
            intentIntegrator.setBeepEnabled(false);
            intentIntegrator.setBarcodeImageEnabled(true);
            intentIntegrator.initiateScan();
        }
    };


    private View.OnClickListener advanceClickListener = view -> {
               DeviceDialogs.create(ActivitySetting.this, device).showAdvanced();
    };

    private void showQrScanner(){
        AlertDialog dialog = DialogFactory.create(context, R.layout.settings_wizard_scan_qr_code);
        DecoratedBarcodeView barcodeScanner = dialog.findViewById(R.id.barcode_scanner);
        barcodeScanner.setStatusText("");
        // Only QR and CODE_39 symbols are decoded in the embedded scanner.
        barcodeScanner.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39)));
        barcodeScanner.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Decoding is continuous, so this check stops the current DID from being applied
                // again on every frame; a new value closes the dialog after it is applied.
                if (result.getText() != null && !result.getText().equals(devId)) {
                    applyScannedDid(result.getText());
                    dialog.dismiss();
                }
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        barcodeScanner.resume();
        dialog.findViewById(R.id.btn_cancel_barcode_scanner).setOnClickListener(v -> dialog.dismiss());
        // Scanning is paused whenever the dialog closes, whether by cancel, by a result or by
        // another dismiss.
        dialog.setOnDismissListener(dialog1 -> barcodeScanner.pause());
    }

    private View.OnClickListener cancelClickListener = view -> {
        setResult(RESULT_CANCELED);
        finish();
    };

    private View.OnClickListener armClickListener = view -> {
        final DeviceDialogs dlg=DeviceDialogs.create(ActivitySetting.this, device);
        dlg.showArmDialog();
        // The image changes only when the dialog reports arm_state true; cloudOnly then picks the
        // armed or the disarmed picture, played as an animation.
        dlg.setOnArmResultListener((alarm_list,arm_state,cloudOnly)->{
            if(arm_state) {
                updateArmImage(cloudOnly,true);
            }
        });
    };

    /**
     * The new value goes to the device at once; save also copies the switch state if it still
     * differs.
     */
    private CompoundButton.OnCheckedChangeListener emailCheckListener = (buttonView, isChecked) -> {
        if (device != null) {
            device.setEmailAlertEnabled(isChecked);
        }
    };
    private CompoundButton.OnCheckedChangeListener eventNotifyCheckListener = (compoundButton, isChecked) -> {
        if (device != null) {
            device.setEventNotifyEnabled(isChecked);
        }
    };

    /**
     * Created in a field initializer, so it runs on the thread that builds the activity, the main
     * thread. Each case reads device state that was already updated before the message was posted.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = null;
            if (bundle != null) {
                data = bundle.getByteArray("data");
            }
            switch (msg.what) {

                // Both codes come from the Wi-Fi enable thread and close its progress dialog.
                case 1002:
                case 1001:
                    wifiProgress.dismiss();
                    break;
                case 189:
                    //here is given disarm/arm state
                    if (device != null && data !=null && armEnabled) {
                        disarmRow.setVisibility(armEnabled?View.VISIBLE:View.GONE);
                        updateArmImage(device.isArmed(),false);
                    }
                    break;
                case 18:
                    // Message 18 only arrives through the sink registered in loadDevice or onResume,
                    // which is done with a non-null device.
                    emailSwitch.setChecked(device.isEmailAlertEnabled());
                    eventNotifyCheck.setChecked(device.isEventNotifyEnabled());

                    // Controls that loadDevice disabled or hid are turned on here once real
                    // settings have arrived.
                    emailSwitch.setEnabled(true);
                    eventNotifyCheck.setEnabled(true);
                    emailRow.setVisibility(device.getCapabilities().supportsEmailAlert() ? View.VISIBLE : View.GONE);
                    eventNotifyRow.setVisibility(View.VISIBLE);
                    if (device.getCapabilities().supportsAdvancedSettings() || device.isSensorCam()) {
                        advanceLayout.setVisibility(View.VISIBLE);
                        advanceButton.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    // Unknown codes return false, so the message counts as not handled.
                    return false;
            }
            return true;
        }
    });

    @Override
    public void postMessage(int arg0, Object arg1, byte[] arg2) {
        // Can be called from any thread; the byte payload goes into a Bundle under "data", which
        // handleMessage reads back, and only when it is non-null.
        Message msg = handler.obtainMessage();
        msg.what = arg0;
        msg.obj = arg1;
        if (arg2 != null) {
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", arg2);
            msg.setData(bundle);
        }
        handler.sendMessage(msg);
    }

    private void showSearchDialog() {
        // Any dialog from an earlier search is closed before a new dialog and progress spinner are
        // built.
        if (searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
        searchProgress = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
        searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        searchProgress.setTitle(getString(R.string.setting_wizard_searching_for_camera));
        searchProgress.setMessage(getString(R.string.tips_waiting));
        searchProgress.show();
        searchProgress.setCancelable(false);

        // The result dialog is only built here; the search callback shows it once results arrive,
        // after closing the spinner.
        searchDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        searchDialog.setTitle(getText(R.string.title_dlg_search));
        searchDialog.setIcon(android.R.drawable.ic_menu_more);

        View contentView = searchDialog.getLayoutInflater().inflate(R.layout.search_dev, null);
        searchDialog.setView(contentView);
        ListView lstSearchResult = contentView.findViewById(R.id.lstSearchResult);
        Button btnSearch = contentView.findViewById(R.id.btn_again);
        Button btnBack = contentView.findViewById(R.id.btn_back);

        final LanResultAdapter adapter = new LanResultAdapter(searchDialog.getLayoutInflater());
        lstSearchResult.setAdapter(adapter);
        // Runs on the search thread. It skips DIDs already registered unless includeExisting is
        // set, and it ignores the filter and blacklist while ActivityMain.debugOverride is set. The
        // list the adapter reads and UI work are changed on the main thread.
        SearchDID.searchLANCallback cb = list -> {
            Log.d(logTag,"On search Lan callback, list length:"+list.size());
            // The two runnables are posted in order on the main thread, so the list is filled
            // before notifyDataSetChanged runs.
            runOnUiThread(()->{
                for(SearchLAN_Result result:list) {
                    if ((!DeviceManager.getInstance(context).containsDid(result.getDevId()) || includeExisting)) {
                        if (ActivityMain.debugOverride) {
                            lanResults.add(result);
                        } else if (isFilteredCamera(result.getDevId()) && !isBlacklistedDid(result.getDevId())) {
                            lanResults.add(result);
                        }
                    }
                }
            });
            runOnUiThread(()->{
                    if(searchProgress!=null){
                        searchProgress.dismiss();
                    }
                    if(searchDialog!=null && !searchDialog.isShowing()){
                        searchDialog.show();
                    }
                    adapter.notifyDataSetChanged();
            });
        };

        searchDialog.setOnCancelListener(dialog -> {
            // Cancelling the dialog also stops the running search.
            SearchDID.geInstance(context).cancel();
        });
        lstSearchResult.setOnItemClickListener((parent, view, position, id) -> {
            // Positions match lanResults because the adapter reads the same list.
            SearchLAN_Result lanResult = lanResults.get(position);
            if(lanResult!=null) {
                devId = lanResult.getDevId();
                devIdEdit.setText(didEncoded ? DidCodec.encode(devId) : devId);
                if (CameraDevice.isValidDid(devId)) {
                    // The suggested name is "HD-" plus the second dash-separated part of the DID,
                    // so a DID "ABC-123456-XYZ" gives "HD-123456".
                    camNameEdit.setText("HD-" + devId.split("-")[1]);
                }
            }
            searchDialog.dismiss();
        });
        lstSearchResult.setOnItemLongClickListener((adapterview, view, i, l) -> {
        //display ip address of camera
            String ip=lanResults.get(i).getIPAddr();
            Toast toast= Toast.makeText(context,ip,Toast.LENGTH_SHORT);
            toast.show();
            return true;
        });

        btnSearch.setOnClickListener(v -> {
            // The new spinner uses the dialog window's context, so it appears above the visible
            // result dialog; searchLan clears the old rows first.
            searchProgress=ProgressDialog.show(searchDialog.getWindow().getContext(),getString(R.string.setting_wizard_searching_for_camera), getString(R.string.tips_waiting),false,false);
            searchLan(cb);
        });
        btnBack.setOnClickListener(v -> searchDialog.dismiss());
        // The first search starts right away; the result dialog stays hidden until the callback
        // shows it.
        searchLan(cb);

    }

    /**
     * DID rules by length: 0 shows a tip; 18 to 24 characters are decoded through DidCodec and
     * used as decoded when valid; below 15 or above 17 is rejected; 15 to 17 is normalized, validated and
     * checked against the blacklist and the camera filter. The blacklist and filter are waived
     * while ActivityMain.debugOverride is set.
     */
    private void save() {
        // devId is still null only if no search, scan or save click has set it.
        if (devId == null) {
            devId = devIdEdit.getText().toString();
        }

        if (devId.length() == 0) {
            showTip(R.string.tips, R.string.tips_input_devid);
            return;
        } else if (devId.length() > 17&& devId.length()<=24) {
            try {
                byte[]tmp=devId.getBytes();
                tmp=DidCodec.decode(tmp,0,tmp.length);
                devId=new String(tmp);
                if (!CameraDevice.isValidDid(devId)) {
                    showTip(R.string.tips, R.string.tips_invalid_did);
                    return;
                }
            } catch (IllegalArgumentException e_base64Error) {
                showTip(R.string.tips, R.string.tips_invalid_did);
                return;
            }
        }
        else if(devId.length()<15 ||devId.length()>17)
        {
                showTip(R.string.tips, R.string.tips_did_15_char);
                return;
        }
        else if(devId.length()==15|| devId.length()==16||devId.length()==17){
            String tmp=CameraDevice.normalizeDid(devId);
            if(!CameraDevice.isValidDid(tmp))
            {
                showTip(R.string.tips, R.string.tips_invalid_did);
                return;
            }
            devId=tmp;
            // Blacklist and filter checks apply to the normalized DID, so a blacklisted DID is
            // rejected even when it passes isValidDid.
            if((isBlacklistedDid(devId)||!isFilteredCamera(devId))&&!ActivityMain.debugOverride)
            {
                showTip(R.string.tips, R.string.tips_invalid_did);
                return;
            }
        }

        // Switch states are copied only when they differ from the device, so unchanged values are
        // not written again.
        if (device.isEmailAlertEnabled() != emailSwitch.isChecked()) {
            device.setEmailAlertEnabled(emailSwitch.isChecked());
        }
        if (device.isEventNotifyEnabled() != eventNotifyCheck.isChecked()) {
            device.setEventNotifyEnabled(eventNotifyCheck.isChecked());
        }

        // A changed DID or password flags needReconnect, which goes back to the caller in the
        // result.
        if (!device.getDid().equals(devId)) {
            device.setDid(devId);
            needReconnect=true;
        }

        if (!device.getPassword().equals(pwdEdit.getText().toString())) {
            device.setPassword(pwdEdit.getText().toString());
            needReconnect=true;
        }
        device.setName(camNameEdit.getText().toString().trim());
        // commit runs before the DB write, which reads back the committed name, DID and password.
        device.commit();
        if (editMode) {
            // Edit mode updates the row found by the device's stored DB id and also pushes the
            // name to the device.
            DeviceDb.updateDevice(context, device.getName(),device.getDid(), device.getPassword(),device.getDbId());
            device.updateName(device.getName());
        } else {
            // add to db
            if(device.isSensorCam() && device.isSetupPending())
            {
                showSkipWizard(device.getName());
                return;
            }
            long id = DeviceDb.addDevice(context, device.getName(),device.getDid(), device.getPassword());
            // A negative id from addDevice leaves the device's DB id unchanged, and that unchanged
            // id is what gets returned.
            if (id >= 0) {
                device.setDbId(id);
            }
        }
        Intent intent = new Intent();
        intent.putExtra("P2PDev_index", editMode ? deviceIndex : -1);
        intent.putExtra("P2PDev_id", device.getDbId());
        // Tells the caller whether the saved password equals the default password resource.
        intent.putExtra("EqualsDefaultPWD",
                device.getPassword().equals(getString(R.string.device_default_security_psw)));
        intent.putExtra("needReconnect", needReconnect);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both buttons put name, DID and password into the SensorCamStore editor. Only Skip calls
     * SensorCamStore.save, then reopens the main screen with CLEAR_TOP at index 0 and asks for a
     * reconnect. Setup starts the first-guide screen instead.
     */
    private void showSkipWizard(final String name){
        final Context context = ActivitySetting.this;
        View view = LayoutInflater.from(context).inflate(R.layout.skip_wizard, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(view)
                .setPositiveButton(R.string.btn_setup, (dialog, which) -> {
                    Log.d("JswAddDev", "It is sensor cam = " + device.getDid());
                    SensorCamEditor sensorCamEditor = SensorCamStore.edit(context);
                    sensorCamEditor.setName(name);
                    sensorCamEditor.setDid(device.getDid());
                    sensorCamEditor.setPassword(device.getPassword());

                    Intent intent = new Intent();
                    intent.setClass(context, FirstGuideOnActivity.class);
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton(R.string.btn_skip, (dialog, which) -> {
                    SensorCamEditor sensorCamEditor = SensorCamStore.edit(context);
                    sensorCamEditor.setName( name);
                    sensorCamEditor.setDid(device.getDid());
                    sensorCamEditor.setPassword(device.getPassword());
                    SensorCamStore.save(context);
                    Intent intent = new Intent();
                    intent.setClass(context, ActivityMain.class);
                    intent.putExtra("P2PDev_index", 0);
                    intent.putExtra("EqualsDefaultPWD", false);
                    intent.putExtra("needReconnect", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                });

        AlertDialog dialog = builder.create();
        // Tapping outside does not close the dialog, so one of the two buttons must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        // The buttons exist only once the dialog is shown, so their colour is set after show, and
        // null is checked in case one is missing.
        int color = getResources().getColor(R.color.light_blue);
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextColor(color);
            button.invalidate();
        }

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextColor(color);
            button.invalidate();
        }
    }

    private void applyScannedDid(String result ) {
        if (result != null) {
            // A scanned value that is already a valid DID is used as is; otherwise it is decoded
            // through DidCodec.
            if (CameraDevice.isValidDid(result)) {
                devId = result;
                camNameEdit.setText("HD-" + devId.split("-")[1]);
                devIdEdit.setText(didEncoded ? DidCodec.encode(devId) : devId);
            } else {

                byte[] tmp = result.getBytes();
                try {
                    tmp = DidCodec.decode(tmp, 0, tmp.length);
                } catch (IllegalArgumentException e_base64Error) {
                    // A decode error becomes an empty array, whose string fails isValidDid and
                    // leads to the wrong-DID toast.
                    tmp = new byte[0];
                }
                String newResult = new String(tmp);
                if (CameraDevice.isValidDid(newResult)) {
                    devId = newResult;
                    camNameEdit.setText("HD-" + devId.split("-")[1]);
                    // In encoded display mode the field shows the scanned text unchanged, and
                    // devId holds the decoded DID.
                    devIdEdit.setText(didEncoded ? result : devId);

                } else {
                    Toast toast = Toast.makeText(context, R.string.info_connect_wrong_did, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    private boolean isBlacklistedDid(String did) {
        final String[] list = getResources().getStringArray(R.array.device_blacklist);
        // Membership is decided by DeviceManager.isInList against the device_blacklist resource
        // array.
        return DeviceManager.isInList(did, list);
    }

    private void showTip(int title, int content) {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getText(title))
                .setMessage(getText(content))
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), null)
                .show();
    }

    private void showSaveConfirm() {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getText(editMode ? R.string.tips_save2 : R.string.tips_save6))
                .setMessage(getText(editMode ? R.string.tips_save4 : R.string.tips_save5))
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_yes)), (dialog, which) -> save())
                .setNegativeButton(TextFormatter.format(getText(R.string.btn_no)), null)
                .show();
    }

    private Bitmap createQrBitmap(Context context, String qrCode, int qrCodeSize) {
        Bitmap qrBitmap = null;
        // Returns null for a null or empty string or when encoding fails; loadDevice then leaves
        // the image as it was.
        if (qrCode != null && qrCode.length() != 0) {
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                qrBitmap = barcodeEncoder.encodeBitmap(qrCode, BarcodeFormat.QR_CODE, qrCodeSize, qrCodeSize);
            } catch (WriterException e_WriterException) {
                e_WriterException.printStackTrace();
            }
        }
        return qrBitmap;
    }

    private void searchLan(SearchDID.searchLANCallback callback) {
        // Clearing before the thread starts means rows from the last search are gone before new
        // results arrive.
        lanResults.clear();
        Log.d(logTag, "searchDidOnLan, Run...");
        // Runs on a new thread with a 2000 timeout; the two resource flags choose whether
        // unencrypted and encrypted replies are searched, and results come back through the
        // callback.
        Thread thread = new Thread(() -> SearchDID.geInstance(context).setTimeout(2000).searchLAN(2,
                getResources().getBoolean(R.bool.lan_search_unencrypted),
                getResources().getBoolean(R.bool.lan_search_encrypt), callback, false));
        thread.start();
    }

    private void updateArmImage(boolean isOn,boolean running) {
        // Posted to the UI thread so it can be called from handler or from dialog callbacks. The
        // running flag picks an animated drawable and starts it through Animatable; otherwise a
        // fixed armed or disarmed frame is shown.
        runOnUiThread(()->{
            if(isOn)
            {
                if (running) {
                    armImage.setImageResource(R.drawable.animation_arm);
                } else {
                        armImage.setImageResource(R.mipmap.img_animate_disarm05_setting);
                }
            }
            else
            {
                if(running) {
                    armImage.setImageResource(R.drawable.animation_disarm);
                }
                else{
                     armImage.setImageResource(R.mipmap.img_animate_disarm01_setting);
                }
            }

            if(running){
                Animatable animationDrawable = (Animatable) armImage.getDrawable();
                animationDrawable.start();
            }
        });
    }

    /**
     * Binds lanResults, which the search callback fills on the main thread before it calls
     * notifyDataSetChanged.
     */
    private class LanResultAdapter extends BaseAdapter {

        final class ViewHolder {
            public TextView label;
        }

        private LayoutInflater inflater;

        LanResultAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        private String describeDevice(SearchLAN_Result result) {
            return (didEncoded ? DidCodec.encode(result.getDevId()) : result.getDevId())
                    + "("
                    + result.getModelName()
                    + ")"
                    + "\n"
                    + result.getIPAddr();
        }

        @Override
        public int getCount() {
            return lanResults.size();
        }

        @Override
        public Object getItem(int position) {
            return lanResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchLAN_Result result = (SearchLAN_Result) getItem(position);

            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_dev_result, null);
                viewHolder = new ViewHolder();
                viewHolder.label = convertView.findViewById(R.id.did);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // With includeExisting set, rows show the DID, model in brackets and IP on a second
            // line; otherwise only the DID, encoded when didEncoded is set.
            if (includeExisting) {
                viewHolder.label.setText(describeDevice(result));
            } else {
                viewHolder.label.setText(didEncoded ?
                        DidCodec.encode(result.getDevId())
                        : result.getDevId()
                );
            }

            return convertView;
        }
    }
}
