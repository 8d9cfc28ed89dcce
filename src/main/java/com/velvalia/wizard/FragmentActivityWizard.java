/*
 * Runs the add-device wizard. It swaps setup fragments into one container, finds cameras by Wi-Fi
 * soft-AP scans, LAN DID searches or BLE advertisements, connects to them, sends passwords and
 * Wi-Fi settings, and returns the new device id to the caller through setResult. Fragments drive
 * it by calling onSensorSelected with an action code. Camera events arrive through postMessage and
 * are replayed on deviceMessageHandler, while search, timeout and Wi-Fi steps go through
 * searchHandler. The BLE path binds BluetoothLeService, takes its broadcasts in bleReceiver and
 * steps through session key, DID and per-network characteristics, paced by WizardHandler. Fields
 * such as wizardMode and the password and Wi-Fi flags decide when updateDatabaseIfReady stores the
 * device.
 */
package com.velvalia.wizard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.atomslabs.sighthd.R;
import com.decoder.util.AESCodec;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jsw.utility.PasswordStrengthChecker;
import com.app.view.WifiManageDialog;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02hd.ActivityMain;
import com.velvalia.app02hd.ActivitySetting;
import com.sensorcam.SensorCamEditor;
import com.sensorcam.SensorCamStore;
import com.sensorcam.wizard.NewSetupCameraActivity;

import core.device.CameraDevice;
import core.device.DeviceDb;
import core.device.DeviceManager;
import core.device.FrameListener;
import core.device.MessageSink;
import core.device.NetworkHelper;
import core.device.util.DialogFactory;
import core.device.util.PhoneInfo;
import core.protocol.ioctrl.ByteUtil;
import core.protocol.ioctrl.PacketHeader;
import core.protocol.ioctrl.WifiApInfo;
import core.protocol.ioctrl.WifiSetRecord;
import core.text.TextFormatter;
import core.ui.widget.PasswordVisibility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements SensorSelectListener so fragments can report user choices, MessageSink so each
 * CameraDevice it creates can post connection and IO-control events back, and FrameListener, whose
 * onFrame does nothing here.
 */
public class FragmentActivityWizard extends FragmentActivity implements SensorSelectListener, FrameListener, MessageSink {
    private static final String TAG = "Wizard";
    /**
     * Milliseconds, so 120000 gives startConnectCountdown two minutes for the BLE GATT connection
     * before it gives up.
     */
    private static final int CONNECT_TIMEOUT = 120000;
    /**
     * These three are searchHandler message codes, not durations. They share a switch with 16,
     * 1005 and 1006.
     */
    private static final int WIFI_TURNED_ON = 1001;
    private static final int TURN_ON_WIFI_FAILURE = 1002;
    private static final int START_SEARCH = 1003;
    /**
     * Also a searchHandler message code, not a count of seconds. The countdown timers post it when
     * they expire, and the handler then shows the devices-not-found fragment.
     */
    private static final int SEARCH_TIMEOUT = 15;
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, and request
     * code 5 (Bluetooth enable) falls to its default branch.
     */
    private static final int ADD_EXIST_DEVICES = 0;
    private static final int ADD_BLE_DEVICE = 1;

    /**
     * Network id that onResume captures from NetworkHelper. onDestroy passes it to enableNetwork
     * and resets it to -1 when that call reports success.
     */
    private int wifiNetworkId = -1;
    private IntentFilter wifiIntentFilter;
    private WifiStateReceiver wifiStateReceiver;
    private Handler wizardHandler;
    private CountDownTimer countDownTimer;
    private RelativeLayout wizardBgLayout;
    private TextView debugText;
    private TextView countdownText;
    private ImageView loadingImage;
    /**
     * Stays null until onCreate reads the layout drawable. showLoading and hideLoading do nothing
     * while it is null.
     */
    private AnimationDrawable loadingAnimation = null;
    private FragmentManager fragmentManager;
    /**
     * Reused by every show*Fragment method: each begins a fresh transaction, stores it here and
     * commits it immediately.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * The camera session currently being set up. startCameraConnect replaces it each time, and the
     * message handler, passwords and Wi-Fi calls all act on it.
     */
    CameraDevice cameraDevice;
    private AddDeviceFragment addDevicesFragment;
    private AddDevicesMenuFragment addDevicesMenuFragment;
    private AddBatCameraKitFragment addBatCameraKitFragment;
    private BatteryCameraKitTipsFragment addBatCameraTipsFragment;
    private CameraSetupWizardFragment addOutdoorCameraFragment;
    private AddSensorDevicesFragment addSensorDevicesFragment;
    private AddSuperSonicFragment addSuperSonicFragment;
    private DevicesNotFoundFragment devicesNotFoundFragment;
    private CamResetSlipFragment outdoorCameraResetFragment;
    private DeviceSearchFragment searchDevicesFragment;
    private FoundDevicesFragment foundDevicesFragment;
    private CamPasswordFragment setupDevicePasswordFragment;
    private SetupDeviceWifiFragment setupDeviceWifiFragment;
    /**
     * Static, so it survives across wizard instances and onCreate does not reset it.
     * startSetupMode sets 31 (HD) or 32 (SensorCam) and 35–37 (outdoor camera fragment), and
     * action 5 sets 38 for the DID search. Several handler branches switch on these values.
     */
    public static int wizardMode = 31;
    private boolean bleReceiverRegistered = false;
    /**
     * Selects the product family: isHdMode and isSensorCamMode compare it with "HD-" and
     * "SensorCam-", and it is the filter passed to every wifiHelper.rescan call.
     */
    private String ssidPrefix = "HD-";
    /**
     * Both defaults are overwritten in onCreate from string resources before any use.
     */
    private String wifiDirectPassword = "12345678";
    /**
     * Static SSID of the camera access point being joined or searched. It is used for the camera
     * name, the found-devices fragment and the network removal in onDestroy.
     */
    private static String currentSsid;
    private String devicePassword = "123456";
    /**
     * Static values handed between fragments and the message handler. onCreate nulls them so a new
     * wizard never reuses a previous run's credentials.
     */
    public static String viewPassword;
    public static String wifiPassword;
    public static WifiApInfo wifiApInfo;
    /**
     * Rebuilt from the IOCTRL list-AP reply (message 28). getWifiApList hands out this same list
     * object, not a copy.
     */
    private static ArrayList<WifiApInfo> wifiApList = new ArrayList<>();
    public NetworkHelper wifiHelper;
    /**
     * Set by showWizardStart. After that, onResume returns early, so coming back from a settings
     * screen does not restart the network checks or reset the fragment.
     */
    private boolean menuShown = false;
    /**
     * Both flags come from resources in onCreate and are passed straight to every
     * SearchDID.searchLAN call.
     */
    private boolean unencryptedLanSearch = false;
    private boolean encryptedLanSearch = false;
    /**
     * Progress flags for the camera reply path. Replies 22, 50 and 30 set them,
     * showSetupDevicePasswordFragment clears the first two, and updateDatabaseIfReady reads all
     * three to decide when to save.
     */
    private boolean passwordSet = false;
    private boolean adminPasswordSet = false;
    private boolean wifiSet = false;
    boolean newPasswordVisible;
    boolean confirmPasswordVisible;
    /**
     * Cleared only when the SensorCam flow hands over to NewSetupCameraActivity. onDestroy then
     * skips re-enabling the previous network so the phone stays on the camera AP.
     */
    private boolean autoFinish = true;
    private Context context;
    /**
     * Shared by both search dialogs, DeviceListAdapter (which reads it directly) and
     * startSearchCountdown. searchLan clears it before each search.
     */
    private List<SearchLAN_Result> searchResults = new ArrayList<>();
    private ProgressDialog progressDialog = null;
    private AlertDialog wifiDialog = null;
    private AlertDialog settingsDialog = null;
    private AlertDialog bluetoothOffDialog = null;
    private AlertDialog searchTimeoutDialog = null;
    /**
     * Position in networkCharacteristics of the next Wi-Fi entry to read. requestWifiList resets
     * it to 0 and handleDataAvailable increments it after each list entry.
     */
    private int characteristicIndex = 0;
    private FirebaseAnalytics firebaseAnalytics;

    private BluetoothAdapter bluetoothAdapter;
    private boolean bleScanning;
    /**
     * These three lists are kept parallel by addLeDevice, so index i of each describes the same
     * advertiser. Action 21 picks a device by that index.
     */
    private List<BluetoothDevice> bleDevices = new ArrayList<>();
    private ArrayList<Integer> bleRssiList = new ArrayList<>();
    private ArrayList<byte[]> bleScanRecords = new ArrayList<>();
    /**
     * Set when the user retries from the timeout dialog. It makes showWifiListDialog return before
     * showing, and setupGattCharacteristics clears it once services are rediscovered.
     */
    private boolean retryRequested = false;
    /**
     * Session key copied from the SESSION_KEY characteristic. While it is null, decryptPayload
     * returns null, so DID and network replies cannot be read.
     */
    private byte[] aesKey = null;
    private CountDownTimer connectCountdown;
    /**
     * Characteristic that setCharacteristicNotify last enabled notifications on. It is switched
     * off before the next read.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * PASSWORD characteristic found during service discovery. It is used for the DID read, the
     * password change and the final save command.
     */
    private BluetoothGattCharacteristic passwordCharacteristic;
    /**
     * Network characteristic chosen in the Wi-Fi dialog. A later reply on this same UUID is read
     * as the result of the Wi-Fi set instead of as a list entry.
     */
    private BluetoothGattCharacteristic wifiSetCharacteristic;
    private BluetoothDevice bleDevice;
    /**
     * New password, stored only after the encrypted change was accepted for writing. WizardHandler
     * message 3 saves it as the device password.
     */
    private String securityCode;
    /**
     * DID decrypted from the PASSWORD characteristic with NUL padding removed. It is stored with
     * the device in WizardHandler message 3.
     */
    private String cameraDid;
    private ProgressDialog connectProgress;
    private BluetoothLeService bleService = null;
    private boolean bleServiceBound = false;
    /**
     * Holds only entries read before the first unusable one, because reading stops there. Within
     * one requestWifiList cycle, position i therefore matches networkCharacteristics.get(i), which
     * findCharacteristicFor relies on.
     */
    private ArrayList<WifiApInfo> parsedWifiAps = new ArrayList<>();
    /**
     * Both lists are rebuilt in setupGattCharacteristics. The PASSWORD characteristic goes to
     * neither list, network ones go to the second, and everything else goes to the first.
     */
    private ArrayList<BluetoothGattCharacteristic> normalCharacteristics;
    private ArrayList<BluetoothGattCharacteristic> networkCharacteristics;
    /**
     * Set and cleared by bleReceiver on GATT connect and disconnect. startConnectCountdown polls
     * it to stop early or to decide whether to report a timeout.
     */
    private boolean bleConnected = false;

    /**
     * Handler created on the thread that builds the activity. postMessage routes every
     * CameraDevice event through it, so the UI work below runs on that looper. message.obj carries
     * the CameraDevice, and the "data" bundle entry carries the reply bytes.
     */
    @SuppressLint("HandlerLeak")
    private Handler deviceMessageHandler = new Handler() {
        CameraDevice device = null;
        String msg = "";

        @Override
        public void handleMessage(Message message) {
            device = (CameraDevice) message.obj;
            Bundle bundle = message.getData();
            byte[] data;
            // Messages from the int-parameter postMessage overload have no bundle entry, so data
            // stays null here.
            if (bundle != null) {
                data = bundle.getByteArray("data");
            } else {
                data = null;
            }
            switch (message.what) {
                // Device-info reply (the log names it DEVINFO_RESP). When the resource flag is on,
                // the connected device takes the name already set on the wizard's cameraDevice.
                case 6: {
                    if (device != null) {
                        if (getResources().getBoolean(R.bool.set_custom_name_on_device_connected)) {
                            device.setName(cameraDevice.getName());
                        }
                        msg = device.getDeviceInfo().getName() + " connected.";
                    } else {
                        msg = "ioCtrlHandler, IOCTRL_TYPE_DEVINFO_RESP";
                    }
                }
                break;

                // View-password reply. A first byte of 0 means success. After success, the chosen
                // Wi-Fi is sent if one is pending, otherwise the save check runs at once.
                case 22:
                    if ((data != null) && (data[0] == 0)) {
                        msg = "Set view password success";
                        passwordSet = true;
                        if (cameraDevice != null) {
                            cameraDevice.setPassword(viewPassword);
                        }
                        if (!hasWrongPassword() && !isSetupInProgress()) {
                            if (wifiApInfo != null && wifiPassword != null) {
                                // The camera answers this with message 30, which sets wifiSet and
                                // runs the save check again.
                                cameraDevice.setWifi(wifiApInfo, wifiPassword.getBytes());
                            } else {
                                updateDatabaseIfReady();
                            }
                        }
                    } else {
                        msg = "Set view password failure";
                    }
                    break;

                // Admin-password reply, with the same first-byte-zero success rule. Only
                // isPasswordsSet and the 35–38 save condition read the flag.
                case 50:
                    if ((data != null) && (data[0] == 0)) {
                        msg = "Set admin password success";
                        adminPasswordSet = true;
                    } else {
                        msg = "Set admin password failure";
                    }
                    break;

                // Wi-Fi set reply. wifiSet becomes true whatever the result byte says, because the
                // byte is only logged. The save check runs only when a payload is present.
                case 30:
                    msg = "SETWIFI_RESP";
                    wifiSet = true;
                    if (data != null) {
                        Log.v(TAG, "ioCtrlHandler, IOCTRL_TYPE_SETWIFI_RESP result:" + (data[0] & 0xFF));
                        if (!hasWrongPassword() && !isSetupInProgress())
                            updateDatabaseIfReady();
                        else
                            showSaveSuccessDelayed();
                    }
                    break;

                case CameraDevice.CONN_CONNECTING:
                    msg = "ioCtrlHandler, CONN_INFO_CONNECTING";
                    break;

                // Wi-Fi AP list reply: a 4-byte count, then count entries of
                // WifiApInfo.getEntrySize() bytes each. Entry i starts at 4 + i × entrySize, with
                // SSID bytes first and mode, quality, rssi and status at offsets 32 to 35.
                case 28:
                    int apCount = ByteUtil.readInt(data, 0);
                    int entrySize = WifiApInfo.getEntrySize();
                    wifiApList.clear();
                    msg = "IOCTRL_TYPE_LISTWIFIAP_RESP, count=" + apCount + ", data.length=" + data.length;
                    // 40 is the 4-byte count plus the 36 bytes read per entry, so a reply too
                    // short for even one entry leaves the list empty.
                    if ((apCount > 0) && (data.length >= 40)) {
                        byte status, mode, quality, rssi;
                        int pos;
                        byte[] ssid;
                        for (int i = 0; i < apCount; i++) {
                            pos = i * entrySize + 4;
                            // Stops at the first entry that does not fit. pos < 0 also catches an
                            // int overflow of i * entrySize when the count is very large.
                            if (pos < 0 || pos + 36 > data.length) {
                                break;
                            }
                            // Only 31 bytes are copied into the zeroed 32-byte buffer, so the last
                            // byte is always 0 and the SSID stays NUL-terminated even when the
                            // device fills all 32.
                            ssid = new byte[32];
                            Arrays.fill(ssid, (byte) 0);
                            System.arraycopy(data, pos, ssid, 0, 31);
                            mode = data[pos + 32];
                            quality = data[pos + 33];
                            rssi = data[pos + 34];
                            status = data[pos + 35];
                            wifiApList.add(new WifiApInfo(ssid, mode, quality, rssi, status));
                        }
                    }
                    // The list reply ends the search, so the spinner and the countdown stop before
                    // the next screen.
                    hideLoading();
                    cancelSearchCountdown();
                    // Modes 35–38 try to save right away, while the other modes show the
                    // found-devices fragment named after the joined SSID.
                    switch (wizardMode) {
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                            //Store camera when connect and get Wi-Fi information
                            updateDatabaseIfReady();
                            break;
                        default:
                            if ((cameraDevice != null) && (!isSetupInProgress()) && !hasWrongPassword()) {
                                showFoundDevicesFragment(currentSsid);
                            }
                            break;
                    }
                    break;

                // Wrong DID or password. Mode 38 is the only one that kept the spinner running, so
                // only it hides the spinner here.
                case CameraDevice.CONN_WRONG_DID:
                case CameraDevice.CONN_WRONG_PASSWORD:
                    if (wizardMode == 38) hideLoading();
                    if (hasWrongPassword()) {
                        switch (wizardMode) {
                            case 35:
                            case 36:
                            case 37:
                                showSetupFailedDialog();
                                break;
                            default:
                                showMessageDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
                                break;
                        }
                    } else {
                        // The message text is picked from message.what, so one branch covers both
                        // error kinds.
                        showAlertDialog(getText(R.string.tips), getText((message.what == CameraDevice.CONN_WRONG_DID) ? R.string.info_connect_wrong_did : R.string.info_connect_wrong_pwd));
                    }
                    break;

                // The failed session is closed before the dialog appears. The dialog's OK button
                // returns the user to the add-device fragment for the current product family.
                case CameraDevice.CONN_FAILED:
                    if (device != null)
                        device.disconnect(true);
                    if (wizardMode == 38) hideLoading();
                    showAlertDialog(getText(R.string.tips), getText(R.string.info_connect_fail));
                    break;

                case CameraDevice.CONN_CLOSED:
                    if (device != null) {
                        msg = "ioCtrlHandler, " + device.getDid() + " CONN_INFO_SESSION_CLOSED";
                    } else {
                        msg = "ioCtrlHandler, CONN_INFO_SESSION_CLOSED";
                    }
                    Log.w(TAG, msg);
                    showAlertDialog(getText(R.string.tips), getText(R.string.info_session_closed));
                    break;

                // Mode 38 has no break, so it hides the spinner and then runs the 35–37 steps:
                // stop the countdown and show the connected dialog. Other modes go straight to the
                // password fragment, but only when enhance_password_rule is set.
                case CameraDevice.CONN_CONNECTED:
                    msg = "Connected, fetching WiFi list";
                    if (device != null) {
                        switch (wizardMode) {
                            case 38:
                                hideLoading();
                            case 35:
                            case 36:
                            case 37:
                                cancelSearchCountdown();
                                showConnectedDialog(device.getDid());
                                break;
                            default:
                                if (getResources().getBoolean(R.bool.enhance_password_rule)) {
                                    showSetupDevicePasswordFragment(device.getDid());
                                }
                                break;
                        }
                        device.setConnected(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Main-thread handler that runs the search and timeout steps. It also owns searchCallback,
     * which START_SEARCH hands to SearchDID.
     */
    @SuppressLint("HandlerLeak")
    private Handler searchHandler = new Handler() {

        // SearchDID delivers results off the UI thread, so onFetchDeviceListCompleted posts its UI
        // work back to searchHandler.
        final SearchDID.searchLANCallback searchCallback = new SearchDID.searchLANCallback() {

            // Builds the picker for several LAN results. A result is dropped when its DID is
            // already known to DeviceManager, does not match camera_did_filter, or is blacklisted,
            // unless ActivityMain.debugOverride is set.
            private void showSearchResults(LinkedList<SearchLAN_Result> list) {
                boolean found;
                searchResults.clear();
                final AlertDialog searchResultDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
                searchResultDialog.setTitle(getText(R.string.title_dlg_search));
                searchResultDialog.setIcon(android.R.drawable.ic_menu_more);
                LayoutInflater inflater = searchResultDialog.getLayoutInflater();

                View mSearchDevView = inflater.inflate(R.layout.search_dev, null);
                searchResultDialog.setView(mSearchDevView);
                searchResultDialog.setCancelable(false);

                View btnSearchAgain = mSearchDevView.findViewById(R.id.btn_again);
                btnSearchAgain.setVisibility(View.GONE);

                ListView mLstSearchResult = mSearchDevView.findViewById(R.id.lstSearchResult);
                Button btnCancel = mSearchDevView.findViewById(R.id.btn_back);

                for (SearchLAN_Result search_Result : list) {
                    found = false;
                    // The inner loop stops at the first known device with the same DID. Here the
                    // match is case-sensitive.
                    for (CameraDevice dev : DeviceManager.getInstance(context).getDevices()) {
                        found = search_Result.getDevId().equals(dev.getDid());
                        if (found) {
                            Log.d("did match", search_Result.getDevId() + " is in contains " + dev.getDid());
                            break;
                        }
                    }
                    if (!found) {
                        boolean matched = DeviceManager.matchesAny(search_Result.getDevId(), getResources().getStringArray(R.array.camera_did_filter));
                        boolean blackListed = DeviceManager.isInList(search_Result.getDevId(), getResources().getStringArray(R.array.device_blacklist));
                        if (!ActivityMain.debugOverride && (!matched || blackListed)) continue;
                        searchResults.add(search_Result);
                    }
                }

                // The adapter reads searchResults directly, so the list must be filled before
                // setAdapter and the dialog's show.
                DeviceListAdapter adapter = new DeviceListAdapter(searchResultDialog.getLayoutInflater());
                mLstSearchResult.setAdapter(adapter);

                mLstSearchResult.setOnItemClickListener((parent, view, position, id) -> {
                    SearchLAN_Result result = searchResults.get(position);
                    if (result != null) {
                        startCameraConnect(result.getDevId());
                    }
                    searchResultDialog.dismiss();
                });

                btnCancel.setOnClickListener(v -> {
                    hideLoading();
                    searchResultDialog.dismiss();
                });

                searchResultDialog.setOnCancelListener(dialog -> Log.i(TAG, "btnSearchListener, on calcel listener.....!!!!"));

                searchResultDialog.show();
            }

            @Override
            public void onFetchDeviceListCompleted(LinkedList<SearchLAN_Result> list) {
                cancelSearchCountdown();
                Log.d(TAG, "On search Lan callback, list length:" + list.size());
                searchHandler.post(() -> {
                    if (list.size() < 1) {
                        showErrorDialog(R.string.tips_setting_wizard_cancel_by_no_match_device);
                        Log.w(TAG, "Handler, SEARCH_DID not found result size:" + list.size());
                    } else if (list.size() > 1) {
                        showSearchResults(list);
                    } else {
                        boolean started = false;
                        String devId = list.get(0).getDevId();
                        boolean sameDid = false;
                        // With a single result the DID is compared case-insensitively with known
                        // devices. CameraDevice.init runs only when DeviceManager holds no devices
                        // at all.
                        if (DeviceManager.getInstance(context).getDevices().size() > 0) {
                            for (CameraDevice dev : DeviceManager.getInstance(context).getDevices()) {
                                if (dev.getDid().equalsIgnoreCase(devId)) {
                                    sameDid = true;
                                    break;
                                }
                            }
                        } else {
                            CameraDevice.init(getResources().getString(R.string.pppp_init_params));
                        }
                        if (sameDid) {
                            showErrorDialog(R.string.tips_same_did);
                        } else {
                            // HD mode connects in place. SensorCam mode stores SSID, DID and the
                            // default password in SensorCamStore and hands over to
                            // NewSetupCameraActivity, clearing autoFinish so onDestroy leaves the
                            // network alone.
                            if (isHdMode()) {
                                started = startCameraConnect(devId);
                            } else if (isSensorCamMode()) {
                                autoFinish = false;
                                SensorCamEditor editor = SensorCamStore.edit(FragmentActivityWizard.this);
                                editor.setSsid(currentSsid);
                                editor.setDid(devId);
                                editor.setPassword(getString(R.string.device_default_security_psw));
                                Intent intent = new Intent();
                                intent.setClass(FragmentActivityWizard.this, NewSetupCameraActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                        Log.d(TAG, "Handler, DID =" + devId + " size:" + list.size() + " started?" + started);
                        // In mode 38 the spinner normally stays until a connection event hides it.
                        // It is hidden here only when no connection attempt was started.
                        if (wizardMode == 38 && !started) {
                            hideLoading();
                        }
                    }
                });
            }

            // Error dialog whose OK button cancels the whole wizard. It uses runOnUiThread so it
            // can be called from any thread.
            private void showErrorDialog(int messageId) {
                runOnUiThread(() -> new AlertDialog.Builder(FragmentActivityWizard.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setTitle(getText(R.string.tips))
                        .setMessage(getText(messageId))
                        .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialog, which) -> {
                            setResult(RESULT_CANCELED);
                            finish();
                        }).show());
            }
        };

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by the search countdowns when they expire. The Wi-Fi receiver is
                // unregistered first so a late connection cannot start a search behind the
                // not-found screen.
                case SEARCH_TIMEOUT:
                    unregisterSsidReceiver();
                    showDevicesNotFoundFragment();
                    break;

                // Posted by startSearchCountdown when 5 seconds of LAN search found nothing. Only
                // the 35–37 modes get the setup-failed dialog.
                case 16:
                    hideLoading();
                    if (wizardMode == 35 || wizardMode == 36 || wizardMode == 37) {
                        showSetupFailedDialog();
                    }
                    break;

                // Posted 5 s after startWifiEnable sees Wi-Fi on. Calling onResume reruns the
                // location and mobile-data checks now that Wi-Fi is up, and the rescan refreshes
                // the AP list.
                case WIFI_TURNED_ON:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    onResume();
                    wifiHelper.rescan(ssidPrefix);
                    break;

                // 1006 comes from fragment action 17. 1005 comes from WifiStateReceiver when the
                // supplicant reports an authentication error, and opens the manual-join dialog.
                case 1006:
                    wifiHelper.rescan(ssidPrefix);
                    break;

                case 1005:
                    showWifiSettingDialog(currentSsid);
                    break;

                case TURN_ON_WIFI_FAILURE:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog turnOnWifiFailed = new AlertDialog.Builder(FragmentActivityWizard.this, AlertDialog.THEME_HOLO_LIGHT)
                            .setMessage(R.string.tips_turn_on_wifi_failure)
                            .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            })
                            .create();
                    turnOnWifiFailed.setCancelable(false);
                    turnOnWifiFailed.show();
                    break;

                // Runs the LAN search on a new thread. Results come back through searchCallback.
                case START_SEARCH:
                    Log.d(TAG, "wizardHandler, device connected start search DID");
                    new Thread(() -> SearchDID.geInstance(context).searchLAN(3, unencryptedLanSearch, encryptedLanSearch, searchCallback, true)).start();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Used by startBleScan on API 21 and above. A result is added only when one of its
     * service-data entries passes isScanEntryMatch, so matching devices return before the super
     * call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int errorCode) {
            Toast.makeText(context, getString(R.string.ble_scan_failed) + " " + errorCode, Toast.LENGTH_LONG).show();
            super.onScanFailed(errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null) {
                return;
            }

            Map<ParcelUuid, byte[]> map = result.getScanRecord().getServiceData();
            if (map != null) {
                for (Map.Entry<ParcelUuid, byte[]> entry : map.entrySet()) {
                    if (isScanEntryMatch(entry)) {
                        addLeDevice(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                        return;
                    }
                }
            }

            super.onScanResult(callbackType, result);
        }

        // Batch results are ignored. Only single onScanResult callbacks feed the device list.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        // Legacy path for devices below API 21. The raw advertisement is checked by
        // isBleDeviceMatch, and devices without a non-empty name are skipped.
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (isBleDeviceMatch(scanRecord) && device.getName() != null && device.getName().length() > 0) {
                addLeDevice(device, rssi, scanRecord);
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {

        // Called after bindBleService. The service must initialize before connecting, and
        // bleDevice must already be set, which connectBleDevice does before binding. The
        // connection outcome arrives later as a broadcast to bleReceiver.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            bleService.connect(bleDevice.getAddress());
        }

        // Only the reference is dropped here. bleServiceBound is left for disconnectBleService to
        // clear on unbind.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    /**
     * Registered by initBluetooth and unregistered in startBleSetup and onDestroy. It receives
     * BluetoothLeService broadcasts, and the status, state, UUID and data sit in the
     * "bluetooth.le.bundle" extra.
     */
    private final BroadcastReceiver bleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Scanning stops once connected. The event is also logged to Firebase Analytics with
            // phone and device details.
            if ("bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                bleConnected = true;
                if (bleScanning) {
                    stopBleScan();
                }
                Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
                int status = bundle.getInt("status");
                int newState = bundle.getInt("newState");
                logBleConnected(status, newState);
                Toast.makeText(context, getString(R.string.info_connected), Toast.LENGTH_LONG).show();
                Log.i(TAG, "mGattUpdateReceiver, gatt connected. status:" + status + " newState:" + newState);
            } else if ("bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                bleConnected = false;
                if (bleScanning) {
                    stopBleScan();
                }
                Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
                int status = bundle.getInt("status");
                int newState = bundle.getInt("newState");
                Log.w(TAG, "mGattUpdateReceiver, gatt disconnected. status:" + status + " newState:" + newState);
                logBleDisconnected(status, newState);
                // GATT status 133 triggers an automatic reconnect to the same address. Any other
                // status shows the timeout dialog, where the user can retry or quit.
                if (status == 133) {
                    reConnectBleDevice(bleDevice.getAddress(), status, newState);
                } else {
                    showSearchTimeoutDialog();
                }
            } else if ("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery starts the BLE exchange: setupGattCharacteristics sorts the
                // characteristics and schedules the session-key read.
                if (bleService != null) {
                    setupGattCharacteristics(bleService.getSupportedGattServices());
                    Log.i(TAG, "mGattUpdateReceiver, gatt service discovered");
                }
            } else if ("bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                handleDataAvailable(intent);
            } else if ("bluetooth.le.ACTION_DATA_WRITED".equals(action)) {
                Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
                if (bundle == null) {
                    return;
                }

                String characteristicUuid = bundle.getString("bluetooth.le.bundle.NAME");
                if (characteristicUuid == null) {
                    return;
                }

                byte[] rawData = bundle.getByteArray("bluetooth.le.EXTRA_DATA");
                if (rawData == null) {
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder(rawData.length);
                int len = rawData.length;
                for (int i = 0; i < len; i++) {
                    stringBuilder.append(String.format("%02X ", rawData[i]));
                }

                // A password write is complete when the first int of the echoed data is 21, the
                // command type sendPasswordChange encrypts with. An encrypted type-79 command of
                // eight zero bytes follows, and 500 ms after a successful write WizardHandler
                // message 3 stores the device and finishes.
                if (characteristicUuid.equals(BleUuids.PASSWORD) && ByteUtil.readInt(rawData, 0) == 21) {
                    Toast.makeText(context, getString(R.string.toast_change_security_passwd_success), Toast.LENGTH_SHORT).show();
                    // Notify Device to save AP information
                    byte[] cmd = new byte[8];
                    Arrays.fill(cmd, (byte) 0);
                    cmd = encryptCommand(79, cmd, cmd.length);
                    if (writeCharacteristic(passwordCharacteristic, cmd) && wizardHandler != null) {
                        wizardHandler.sendEmptyMessageDelayed(3, 500);
                    }
                } else if (characteristicUuid.startsWith(BleUuids.WIFI_NETWORK_PREFIX)) {
                    showWifiConnectFailedDialog();
                }
            }
        }
    };

    /**
     * Static getters let other code read the wizard's shared state without an instance. They
     * return the live values, including the list object itself.
     */
    public static String getCurrentSsid() {
        return currentSsid;
    }

    public static int getWizardMode() {
        return wizardMode;
    }

    public static ArrayList<WifiApInfo> getWifiApList() {
        return wifiApList;
    }

    /**
     * Resets the static fields, which outlive any single wizard, and loads resource-driven
     * defaults before any network or search step can read them. wizardMode is not reset here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_main);
        context = this;
        viewPassword = wifiPassword = null;
        wifiApInfo = null;
        wifiApList.clear();
        wifiHelper = new NetworkHelper(getApplicationContext());
        wifiDirectPassword = getString(R.string.device_default_wifi_direct_ap_psw);
        devicePassword = getString(R.string.device_default_security_psw);
        unencryptedLanSearch = getResources().getBoolean(R.bool.lan_search_unencrypted);
        encryptedLanSearch = getResources().getBoolean(R.bool.lan_search_encrypt);
        initWifiIntentFilter();
        wizardBgLayout = findViewById(R.id.wizard_debug_layout);
        debugText = findViewById(R.id.wizard_debug);
        countdownText = findViewById(R.id.wizard_countdown);
        loadingImage = findViewById(R.id.wizard_progress_dialog);
        // The layout's progress image must hold an AnimationDrawable, or this cast fails.
        loadingAnimation = (AnimationDrawable) loadingImage.getDrawable();
        countdownText.setText("");
        loadingImage.setVisibility(View.INVISIBLE);
        debugText.setVisibility(View.INVISIBLE);
        fragmentManager = getSupportFragmentManager();
    }

    /**
     * Hands the BLE flow to BleDeviceWizardActivity. This activity's BLE receiver and dialogs are
     * torn down first so they cannot react while the other activity runs. Its result comes back as
     * ADD_BLE_DEVICE in onActivityResult.
     */
    private void startBleSetup() {
        if (bleReceiverRegistered) {
            bleReceiverRegistered = false;
            unregisterReceiver(bleReceiver);
        }

        if (connectProgress != null && connectProgress.isShowing()) {
            connectProgress.dismiss();
            connectProgress = null;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing()) {
            bluetoothOffDialog.dismiss();
            bluetoothOffDialog = null;
        }
        if (searchTimeoutDialog != null && searchTimeoutDialog.isShowing()) {
            searchTimeoutDialog.dismiss();
            searchTimeoutDialog = null;
        }

        Intent intent = new Intent(this, BleDeviceWizardActivity.class);
        startActivityForResult(intent, ADD_BLE_DEVICE);
    }

    private void showSuperSonicDevices() {
        showAddSuperSonicFragment();
    }

    /**
     * Reverses showLoading: clears the dark overlay, stops the animation and hides the hint and
     * the image.
     */
    final void hideLoading() {
        if (loadingAnimation != null) {
            wizardBgLayout.setBackgroundColor(Color.TRANSPARENT);
            loadingAnimation.stop();
            debugText.setVisibility(View.INVISIBLE);
            loadingImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Actions WifiStateReceiver listens for. Only network-state and supplicant-state changes are
     * acted on.
     */
    private void initWifiIntentFilter() {
        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * Action names must match the strings BluetoothLeService broadcasts, because bleReceiver
     * compares them literally.
     */
    private static IntentFilter createBleIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("bluetooth.le.ACTION_DATA_WRITED");
        return intentFilter;
    }

    /**
     * Each call creates a new receiver object. On Android 13 and above, registration must state
     * whether the receiver is exported, and RECEIVER_NOT_EXPORTED is used.
     */
    private void registerSsidReceiver() {
        wifiStateReceiver = new WifiStateReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(wifiStateReceiver, wifiIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(wifiStateReceiver, wifiIntentFilter);
    }

    /**
     * Three scan paths by API level. From Android 6 the scanner filters by service data in
     * low-latency aggressive mode. API 21–22 scans unfiltered and relies on isScanEntryMatch.
     * Older versions use the legacy LeScanCallback with isBleDeviceMatch.
     */
    private void startBleScan() {
        if (bluetoothAdapter == null) {
            return;
        }

        bleScanning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<ScanFilter> filters = new ArrayList<>();
            ParcelUuid mUuid = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
            ScanFilter filter = new ScanFilter.Builder().setServiceData(mUuid, "86710851".getBytes()).build();
            filters.add(filter);
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, scanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            bluetoothLeScanner.startScan(scanCallback);
        } else {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    private void searchLanDevices() {
        searchLan(null);
    }

    /**
     * Starts a LAN search and judges it after 5 s. Results that arrive later are not part of this
     * decision. Several results open the picker, one result connects directly, and none posts
     * message 16.
     */
    private void startSearchCountdown() {
        showLoading(getString(R.string.setting_wizard_searching_for_camera));
        searchLanDevices();
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUnitlFinished) {
            }

            @Override
            public void onFinish() {
                hideLoading();
                if (searchResults.size() > 0) {
                    if (searchResults.size() > 1) {
                        showSearchResultDialog();
                    } else {
                        showLoading(getString(R.string.tips_setting_wizard_connecting_to_device));
                        startCameraConnect(searchResults.get(0).getDevId());
                    }
                } else {
                    searchHandler.sendEmptyMessage(16);
                }
            }
        }.start();
    }

    /**
     * First uses cached scan results or known BLE devices, then one immediate rescan. If both are
     * empty, it polls once a second. The 11000 ms timer ticks about eleven times and shows 10, 9,
     * … as it goes, then posts SEARCH_TIMEOUT unless a rescan found something first.
     */
    private void searchWiFiDevices() {
        if (wifiHelper.getScanResults().size() > 0 || bleDevices.size() > 0) {
            showSearchDevicesFragment();
        } else {
            int scanResultSize = wifiHelper.rescan(ssidPrefix);

            Log.w(TAG, "searchWiFiDevices, scan result list not found. rescan soft ap:" + scanResultSize + " filter=" + ssidPrefix);

            if (scanResultSize > 0 || bleDevices.size() > 0) {
                showSearchDevicesFragment();
            } else {
                showLoading(getString(R.string.setting_wizard_searching_for_camera));
                countDownTimer = new CountDownTimer(11000, 1000) {
                    int countdown = 10;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(countdown));
                        countdown--;

                        int scanResultSize = wifiHelper.rescan(ssidPrefix);

                        Log.w(TAG, "searchDevices, rescan soft ap:" + scanResultSize + " countdown=" + countdown);
                        if (scanResultSize > 0 || bleDevices.size() > 0) {
                            hideLoading();
                            showSearchDevicesFragment();
                            // Cancelling from onTick also stops onFinish, so a found device never
                            // leads to the timeout message.
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                        countdownText.setText("");
                        searchHandler.sendEmptyMessage(SEARCH_TIMEOUT);
                    }
                }.start();
            }
        }
    }

    /**
     * Records the joined SSID and starts the DID search. The 30 s timer counts 29 down to 0 on
     * screen. cancelSearchCountdown stops it when results arrive; otherwise SEARCH_TIMEOUT shows
     * the not-found fragment.
     */
    private void startDidSearch() {
        currentSsid = wifiHelper.getSsid();
        showLoading(getString(R.string.setting_wizard_searching_for_camera));

        searchHandler.sendEmptyMessage(START_SEARCH);
        countDownTimer = new CountDownTimer(30000, 1000) {
            int countdown = 29;

            @Override
            public void onTick(long millisUntilFinished) {
                countdownText.setText(String.valueOf(countdown));
                countdown--;
            }

            @Override
            public void onFinish() {
                countdownText.setText("");
                searchHandler.sendEmptyMessage(SEARCH_TIMEOUT);
            }
        }.start();
    }

    /**
     * Sends the default device password as the old value and viewPassword as the new one. Nothing
     * is sent until viewPassword is set. The camera answers with message 22.
     */
    private void sendDevicePasswords() {
        if (cameraDevice != null) {
            if ((viewPassword != null)) {
                cameraDevice.sendPasswords(devicePassword.getBytes(), viewPassword.getBytes());
            }
        }
    }

    /**
     * BLE retry prompt. Retry sets retryRequested, so the Wi-Fi dialog is skipped until the next
     * service discovery, and reconnects to the same address. Cancel ends the wizard.
     */
    private void showSearchTimeoutDialog() {
        if (searchTimeoutDialog != null && searchTimeoutDialog.isShowing()) {
            searchTimeoutDialog.dismiss();
            searchTimeoutDialog = null;
        }
        View contentView = View.inflate(context, R.layout.dialog_search_timeout, null);
        View buttonCancel = contentView.findViewById(R.id.dialogButtonCancel);
        buttonCancel.setOnClickListener(v -> {
            searchTimeoutDialog.dismiss();
            finish();
        });
        View buttonOK = contentView.findViewById(R.id.dialogButtonOK);
        buttonOK.setOnClickListener(v -> {
            retryRequested = true;
            reConnectBleDevice(bleDevice.getAddress(), 0, 0);
            searchTimeoutDialog.dismiss();
        });
        AlertDialog.Builder customizeDialog = new AlertDialog.Builder(this, R.style.AppTheme_JswAlertDialog);
        customizeDialog.setView(contentView).setCancelable(false);
        searchTimeoutDialog = customizeDialog.create();
        searchTimeoutDialog.show();
    }

    /**
     * Password dialog used with the enhanced rule. The old password is fixed to the device
     * default. Saving requires every field filled, a new password different from the old one,
     * matching entries, and a strength pass for both entries.
     */
    private void showModifyPasswordDialog() {
        final PasswordStrengthChecker checker = new PasswordStrengthChecker();
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View modifyPwdView = inflater.inflate(R.layout.modify_passwd, null);
        dialog.setView(modifyPwdView);
        dialog.setCancelable(false);
        dialog.show();

        TextView advModifyPwdTitle = modifyPwdView.findViewById(R.id.advModifyPwdTitle);
        final EditText edtOldPassword = modifyPwdView.findViewById(R.id.edtOldPassword);
        final EditText edtNewPassword = modifyPwdView.findViewById(R.id.edtNewPassword);
        final EditText edtConfirmPassword = modifyPwdView.findViewById(R.id.edtConfirmPassword);
        final ImageView ivNewPasswordStrength = modifyPwdView.findViewById(R.id.ivNewPasswordStrength);
        final ImageView ivConfirmPasswordStrength = modifyPwdView.findViewById(R.id.ivConfirmPasswordStrength);
        final ImageView ivNewPassword = modifyPwdView.findViewById(R.id.ivNewPassword);
        final ImageView ivConfirmPassword = modifyPwdView.findViewById(R.id.ivConfirmPassword);
        View dialogPwdTips = modifyPwdView.findViewById(R.id.PwdTips);
        dialogPwdTips.setVisibility(View.GONE);

        Button btnSave = modifyPwdView.findViewById(R.id.advModifyPwdBtnSave);
        advModifyPwdTitle.setText(getString(R.string.dialog_ModifyDevPasswd));

        //Set default value for OldPasswd EditText in Dialog
        edtOldPassword.setText(getResources().getString(R.string.device_default_security_psw));
        edtOldPassword.setEnabled(false);
        edtNewPassword.addTextChangedListener(checker.createWatcher(context, ivNewPasswordStrength));
        edtConfirmPassword.addTextChangedListener(checker.createWatcher(context, ivConfirmPasswordStrength));

        ivNewPassword.setOnClickListener((view) -> PasswordVisibility.toggle(context, (newPasswordVisible = !newPasswordVisible), edtNewPassword, ivNewPassword));

        ivConfirmPassword.setOnClickListener((view) -> PasswordVisibility.toggle(context, (confirmPasswordVisible = !confirmPasswordVisible), edtConfirmPassword, ivConfirmPassword));

        btnSave.setOnClickListener(new View.OnClickListener() {

            //**** create Wizard setup password fail dialog ****
            private void showPwdFailDialog() {
                AlertDialog pwdFailDialog = DialogFactory.create(getWindow().getContext(), R.layout.wizard_setup_password_fail_dialog);
                Button btnOK = pwdFailDialog.findViewById(R.id.btn_pwd_fail_ok);
                btnOK.setOnClickListener(v -> pwdFailDialog.dismiss());
            }

            @Override
            public void onClick(View v) {
                String oldPasswordTxt = edtOldPassword.getText().toString();
                String newPasswordTxt = edtNewPassword.getText().toString();
                String confirmPasswordTxt = edtConfirmPassword.getText().toString();

                //If current password, new password, confirm password is empty, return
                if (oldPasswordTxt.length() == 0 || newPasswordTxt.length() == 0 || confirmPasswordTxt.length() == 0) {
                    Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                //new password is same as old, return
                if (newPasswordTxt.equals(oldPasswordTxt) == true) {
                    Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                    return;
                }

                //new password is not same as confirm password, return
                if (newPasswordTxt.equals(confirmPasswordTxt) == false) {
                    Toast.makeText(context, R.string.toast_new_and_confirm_psw_not_match, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (checker.isStrong(newPasswordTxt) == false) {
                    showPwdFailDialog();
                    return;
                }

                if (checker.isStrong(confirmPasswordTxt) == false) {
                    showPwdFailDialog();
                    return;
                }

                sendPasswordChange(oldPasswordTxt, newPasswordTxt);
                dialog.dismiss();
            }

        });
    }

    /**
     * An empty network list ends the wizard with a toast. While a retry is pending, the progress
     * dialog is closed but the list is not shown.
     */
    private void showWifiListDialog() {
        if (parsedWifiAps.size() == 0) {
            Toast.makeText(context, getString(R.string.tips_wifi_disconnect), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        dismissConnectProgress();
        if (retryRequested) {
            return;
        }

        WifiManageDialog dialog = new WifiManageDialog(context);
        dialog.showWifiDialog(parsedWifiAps, new WifiManageDialog.WifiActionListener() {
            @Override
            public void onConfirm(View v, String passwordTxt, WifiApInfo wifiInfo) {
                hideKeyboard(v);
                // The chosen network is matched to its characteristic by position in
                // parsedWifiAps. A null result means the SSID was not in the list read this cycle.
                wifiSetCharacteristic = findCharacteristicFor(wifiInfo);
                if (wifiSetCharacteristic != null) {
                    // A true return from the write only means it was issued. The camera's answer
                    // arrives through handleDataAvailable on this same characteristic, where
                    // status 1 moves on to the password dialog.
                    byte[] encVal = WifiSetRecord.build(
                            wifiInfo.ssidBytes,
                            wifiInfo.mode,
                            wifiInfo.enctype,
                            passwordTxt.getBytes());

                    byte[] cmd = encryptCommand(29, encVal, encVal.length);

                    if (writeCharacteristic(wifiSetCharacteristic, cmd)) {
                        showProgress(getString(R.string.txtWiFiSetting), getString(R.string.tips_wifi_connecting));
                    } else {
                        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                                .setMessage(getText(R.string.sc_setup_fail_title_1))
                                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                    }
                } else {
                    Log.e(TAG, "onWiFiSelected, mGatChara is null");
                }
            }

            @Override
            public void onCancel(View v) {
                hideKeyboard(v);
                stopBleScan();
                finish();
            }
        });
        dialog.showSsidSelectDialog(getText(R.string.sc_network_hint));
    }

    /**
     * Simpler password dialog without the strength rule. The old password is always the default,
     * so its row and the cancel button are hidden.
     */
    private void showModifyDevicePasswordDialog() {
        AlertDialog mModifyDlg = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).create();
        mModifyDlg.setTitle(R.string.dialog_ModifyDevPasswd);
        mModifyDlg.setIcon(android.R.drawable.ic_menu_more);
        LayoutInflater inflater = mModifyDlg.getLayoutInflater();
        //Get View from Layout modify_dev_passwd.xml
        View mModifyPwdView = inflater.inflate(R.layout.modify_dev_passwd, null);
        mModifyDlg.setView(mModifyPwdView);
        mModifyDlg.setCancelable(false);
        mModifyDlg.show();

        //Hide the old password row and the Cancel Button in Dialog
        mModifyPwdView.findViewById(R.id.layoutOldPassword).setVisibility(View.GONE);
        mModifyPwdView.findViewById(R.id.btnCancel).setVisibility(View.GONE);

        //Get New Password EditText from Dialog Layout
        final EditText edtNewPassword = mModifyPwdView.findViewById(R.id.edtNewPassword);

        //Get Confirm New Password EditText from Dialog Layout
        final EditText edtConfirmPassword = mModifyPwdView.findViewById(R.id.edtConfirmPassword);

        //Get Save Button from Dialog Layout
        final Button btnSave = mModifyPwdView.findViewById(R.id.btnOK);

        //Set Save Button onClick Listener
        btnSave.setOnClickListener(v -> {
            String oldPasswordTxt = getResources().getString(R.string.device_default_security_psw);
            String newPasswordTxt = edtNewPassword.getText().toString();
            String confirmPasswordTxt = edtConfirmPassword.getText().toString();

            if (newPasswordTxt.length() == 0 || confirmPasswordTxt.length() == 0) {
                Toast.makeText(context, R.string.tips_all_field_can_not_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            //new password must fit its 32-byte slot, return
            if (newPasswordTxt.getBytes().length > 32) {
                Toast.makeText(context, String.format(getString(R.string.tips_fail_set_password_length), 1, 32), Toast.LENGTH_SHORT).show();
                return;
            }
            //new password is same as old, return
            if (newPasswordTxt.equals(oldPasswordTxt)) {
                Toast.makeText(context, R.string.tips_new_passwords_the_same_as_old, Toast.LENGTH_SHORT).show();
                return;
            }
            //new password is not same as confirm password, return
            if (!newPasswordTxt.equals(confirmPasswordTxt)) {
                Toast.makeText(context, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
                return;
            }
            sendPasswordChange(oldPasswordTxt, newPasswordTxt);
            mModifyDlg.dismiss();
        });
    }

    /**
     * Picks which password dialog to show from the enhance_password_rule flag, after closing the
     * BLE progress dialog.
     */
    private void showPasswordDialog() {
        dismissConnectProgress();
        if (getResources().getBoolean(R.bool.enhance_password_rule)) {
            showModifyPasswordDialog();
        } else {
            showModifyDevicePasswordDialog();
        }
    }

    /**
     * Picker for startSearchCountdown results. Search again refreshes the same adapter through
     * searchLan. Cancel ends the wizard. Picking an entry connects and starts a 10 s
     * ConnectCountdownTimer.
     */
    private void showSearchResultDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        View mSearchDevView = inflater.inflate(R.layout.search_dev, null);
        dialog.setView(mSearchDevView);

        ListView mLstSearchResult = mSearchDevView.findViewById(R.id.lstSearchResult);
        Button btnSearchAgain = mSearchDevView.findViewById(R.id.btn_again);
        Button btnCancel = mSearchDevView.findViewById(R.id.btn_back);

        DeviceListAdapter adapter = new DeviceListAdapter(inflater);

        mLstSearchResult.setAdapter(adapter);

        mLstSearchResult.setOnItemClickListener((parent, view, position, id) -> {
            SearchLAN_Result result = searchResults.get(position);
            if (result != null) {
                showLoading(getString(R.string.tips_setting_wizard_connecting_to_device));
                startCameraConnect(result.getDevId());
                countDownTimer = new ConnectCountdownTimer(FragmentActivityWizard.this, 10000, 1000).start();
            }
            dialog.dismiss();
        });

        btnSearchAgain.setOnClickListener(v -> searchLan(adapter));
        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.setOnCancelListener(dialog1 -> Log.i(TAG, "btnSearchListener, on calcel listener.....!!!!"));

        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * OK reopens the network list built earlier, so the user can pick again without reading the
     * characteristics again.
     */
    private void showWifiConnectFailedDialog() {
        new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setMessage(getText(R.string.tips_wifi_connect_failed))
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialog, which) -> showWifiListDialog()).show();
    }

    /**
     * Polls bleConnected every second for up to 120 s. Cancelling in onTick prevents onFinish, so
     * the timeout dialog appears only when no GATT connection happened in time.
     */
    private void startConnectCountdown() {
        connectCountdown = new CountDownTimer(CONNECT_TIMEOUT, 1000) {
            @Override
            public void onTick(long millisUnitlFinished) {
                if (bleConnected) {
                    cancel();
                }
                Log.v(TAG, "Connect countdown, millis Until Finished=" + millisUnitlFinished);
            }

            @Override
            public void onFinish() {
                Log.v(TAG, "Connect countdown fisish, connected=" + bleConnected);
                dismissConnectProgress();
                if (!bleConnected) {
                    showTurnOffBluetoothDialog(getString(R.string.setting_wizard_page_found_no_device_timeout));
                }
            }
        };
        connectCountdown.start();
    }

    /**
     * Posted to the UI thread because search callbacks call it off that thread. The timer is
     * cancelled, the field cleared and the on-screen countdown blanked.
     */
    private void cancelSearchCountdown() {
        if (countDownTimer == null) return;

        runOnUiThread(() -> {
            countDownTimer.cancel();
            countDownTimer = null;
            if (countdownText != null) {
                countdownText.setText("");
            }
        });
    }

    /**
     * Stopping must pass the same callback object that startScan used. Without a scanner there is
     * nothing to stop.
     */
    private void stopBleScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        bleScanning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothLeScanner == null) {
                return;
            }
            bluetoothLeScanner.stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Every show*Fragment method works the same way: a new fragment is made only when none exists
     * or it is not attached, then it replaces whatever fills main_container. A commit that throws
     * IllegalStateException, as happens after the activity state is saved, is caught and printed.
     */
    private void showAddDevicesFragment() {
        if (addDevicesFragment == null || addDevicesFragment.isAdded() == false) {
            try {
                addDevicesFragment = new AddDeviceFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addDevicesFragment, "addDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown by startSetupMode for modes 35, 36 and 37.
     */
    private void showAddOutdoorCameraFragment() {
        if (addOutdoorCameraFragment == null || addOutdoorCameraFragment.isAdded() == false) {
            try {
                addOutdoorCameraFragment = new CameraSetupWizardFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addOutdoorCameraFragment, "addOutdoorCamera");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddSensorDevicesFragment() {
        if (addSensorDevicesFragment == null || addSensorDevicesFragment.isAdded() == false) {
            try {
                addSensorDevicesFragment = new AddSensorDevicesFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addSensorDevicesFragment, "addSensorDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddSuperSonicFragment() {
        if (addSuperSonicFragment == null || addSuperSonicFragment.isAdded() == false) {
            try {
                addSuperSonicFragment = new AddSuperSonicFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addSuperSonicFragment, "addSuperSonicDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown when a search countdown posts SEARCH_TIMEOUT.
     */
    private void showDevicesNotFoundFragment() {
        if (devicesNotFoundFragment == null || devicesNotFoundFragment.isAdded() == false) {
            try {
                devicesNotFoundFragment = new DevicesNotFoundFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, devicesNotFoundFragment, "DevicesNotFound");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showAddDevicesMenuFragment() {
        if (addDevicesMenuFragment == null || addDevicesMenuFragment.isAdded() == false) {
            try {
                addDevicesMenuFragment = new AddDevicesMenuFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addDevicesMenuFragment, "addDevicesMenu");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reached from the setup-failed dialog's reset button.
     */
    private void showOutdoorCameraResetFragment() {
        if (outdoorCameraResetFragment == null || outdoorCameraResetFragment.isAdded() == false) {
            try {
                outdoorCameraResetFragment = new CamResetSlipFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, outdoorCameraResetFragment, "OutdoorCameraReset");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown once Wi-Fi scan results or BLE devices exist. The fragment reads them through
     * getScanResults and getBleDevices.
     */
    private void showSearchDevicesFragment() {
        if (searchDevicesFragment == null || searchDevicesFragment.isAdded() == false) {
            try {
                searchDevicesFragment = new DeviceSearchFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, searchDevicesFragment, "searchDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shown three seconds into showSaveSuccessDialog, after the passwords were accepted.
     */
    private void showSetupDeviceWifiFragment() {
        if (setupDeviceWifiFragment == null || setupDeviceWifiFragment.isAdded() == false) {
            try {
                setupDeviceWifiFragment = new SetupDeviceWifiFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, setupDeviceWifiFragment, "setupDeviceWiFi");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the manual device settings screen. A RESULT_OK from it is forwarded to the caller with
     * result code 1.
     */
    private void openDeviceSettings() {
        startActivityForResult(new Intent(this, ActivitySetting.class), ADD_EXIST_DEVICES);
        Log.d(TAG, "fragmentCallBack ADD_EXIST_DEVICES");
    }

    /**
     * Unbinds only when the bind succeeded, so a second call or a failed bind never unbinds twice.
     */
    private void disconnectBleService() {
        if (bleServiceBound) {
            unbindService(bleServiceConnection);
            bleServiceBound = false;
        }
        bleService = null;
    }

    /**
     * The reference is cleared only after a successful unregister. Any exception, such as
     * unregistering a receiver that was never registered, is logged instead of thrown.
     */
    private void unregisterSsidReceiver() {
        debugText.setText("");
        if (wifiStateReceiver != null) {
            try {
                context.unregisterReceiver(wifiStateReceiver);
                wifiStateReceiver = null;
            } catch (IllegalStateException e) {
                Log.e(TAG, "unRegisterSsidReceiver IllegalStateException:" + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "unRegisterSsidReceiver Exception:" + e.toString());
            }
        }
    }

    private void saveWifiSetup() {
        saveCameraInfo(cameraDevice, wifiSet);
    }

    /**
     * ADD_EXIST_DEVICES with RESULT_OK passes its data up under result code 1. ADD_BLE_DEVICE with
     * RESULT_OK repackages the device id with a 20 s AP wait and the send-token flag, and result
     * code 1 from it opens manual settings instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ADD_EXIST_DEVICES: {
                if (resultCode == RESULT_OK) {
                    setResult(1, data);
                    finish();
                }
                break;
            }
            case ADD_BLE_DEVICE: {
                if (resultCode == RESULT_OK) {
                    long deviceId = data.getLongExtra("P2PDev_id", -1);
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_id", deviceId);
                    intent.putExtra(getString(R.string.extra_wait_ap_connected_time), 20);
                    intent.putExtra(getString(R.string.extra_send_token), true);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (resultCode == 1) {
                    openDeviceSettings();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Teardown order matters: listeners are removed before the camera disconnects so no late
     * events reach this activity. In HD mode the temporary camera network is removed if still
     * visible. The previous network is re-enabled unless the SensorCam handoff cleared autoFinish.
     * The GATT link closes before the service unbinds.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSsidReceiver();
        cancelSearchCountdown();
        if (cameraDevice != null) {
            cameraDevice.unregisterListener((MessageSink) this);
            cameraDevice.unregisterListener((FrameListener) this);
            cameraDevice.disconnect(true);
        }
        // A rescan filtered by the camera SSID returning more than zero means that access point is
        // still in range, and only then is its saved network removed.
        if (isHdMode() && (currentSsid != null) && (wifiHelper.rescan(currentSsid) > 0)) {
            wifiHelper.removeNetwork(currentSsid);
        }

        if (autoFinish && !isSetupInProgress() && wifiHelper.enableNetwork(wifiNetworkId)) {
            wifiNetworkId = -1;
        }
        disconnectBleGatt();
        stopBleScan();
        if (bleReceiverRegistered) {
            bleReceiverRegistered = false;
            unregisterReceiver(bleReceiver);
        }
        disconnectBleService();

        if (searchTimeoutDialog != null && searchTimeoutDialog.isShowing()) {
            searchTimeoutDialog.dismiss();
            searchTimeoutDialog = null;
        }
        if (connectProgress != null && connectProgress.isShowing() == true) {
            connectProgress.dismiss();
            connectProgress = null;
        }
        if (settingsDialog != null && settingsDialog.isShowing() == true) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing() == true) {
            bluetoothOffDialog.dismiss();
            bluetoothOffDialog = null;
        }
        if (searchTimeoutDialog != null && searchTimeoutDialog.isShowing() == true) {
            searchTimeoutDialog.dismiss();
            searchTimeoutDialog = null;
        }
        dismissWifiDialog();
    }

    /**
     * Runs the network checks once. If Wi-Fi is off it starts enabling it, which calls onResume
     * again. Location must be on (when required by resource) and the SSID readable, otherwise it
     * offers location settings. With mobile data on, it may ask the user to disable poor-network
     * avoidance or mobile data before the wizard starts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (menuShown) {
            return;
        }
        if (wifiHelper.isWifiEnabled()) {
            // Records a network id from NetworkHelper for the two camera SSID prefixes. onDestroy
            // hands it back to enableNetwork.
            wifiNetworkId = wifiHelper.getNetworkId(new String[]{"HD-", "SensorCam-"});
            boolean locationEnabled = getResources().getBoolean(R.bool.check_location_switch) ? wifiHelper.isLocationEnabled() : true;
            if (!locationEnabled || wifiHelper.isSsidUnknown()) {
                AlertDialog.Builder enableGpsDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                enableGpsDialogBuilder.setMessage(R.string.tips_gps_enable_for_getssid);
                enableGpsDialogBuilder.setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(viewIntent);
                    }
                });
                enableGpsDialogBuilder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog enableGpsDialog = enableGpsDialogBuilder.create();
                enableGpsDialog.setCanceledOnTouchOutside(false);
                enableGpsDialog.setCancelable(false);
                enableGpsDialog.show();
            } else {
                boolean poor_network_avoidance_enabled = NetworkHelper.isPoorNetworkAvoidanceEnabled(getApplicationContext());
                boolean mobile_data_enabled = NetworkHelper.isMobileDataEnabled(getApplicationContext());
                String currentSsidName = wifiHelper.getNetworkTypeName();
                Log.i(TAG, "Switch name =" + currentSsidName + ", Poor network avoidance=" + poor_network_avoidance_enabled + " mobile data enabled=" + mobile_data_enabled);
                if (mobile_data_enabled) {
                    if (getResources().getBoolean(R.bool.check_smart_network_switch)) {
                        if (poor_network_avoidance_enabled) {
                            Intent intent = NetworkHelper.getAutoNetIntent(getApplicationContext());
                            showNetworkSettingDialog(R.layout.setting_wizard_dis_auto_net_sw, intent);
                        } else if (currentSsidName.equals(NetworkHelper.MOBILE_NAME)) {
                            showNetworkSettingDialog(R.layout.setting_wizard_dis_mobile_data, NetworkHelper.getMobileDataIntent(getApplicationContext()));
                        } else {
                            showWizardStart();
                        }
                    } else {
                        // Without the smart-switch check, mobile data always gets this dialog. A
                        // null intent turns its Go button into Next, which just starts the wizard.
                        showNetworkSettingDialog(R.layout.setting_wizard_dis_mobile_data, null);
                    }
                } else {
                    showWizardStart();
                }
            }
        } else {
            startWifiEnable();
        }
    }

    private void startHdSetup() {
        startSetupMode("HD-", 31);
    }

    private void startSensorCamSetup() {
        startSetupMode("SensorCam-", 32);
    }

    private void showBatCameraKitFragment() {
        if (addBatCameraKitFragment == null || addBatCameraKitFragment.isAdded() == false) {
            try {
                addBatCameraKitFragment = new AddBatCameraKitFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addBatCameraKitFragment, "addBatCameraKit");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void showBatCameraTipsFragment() {
        if (addBatCameraTipsFragment == null || addBatCameraTipsFragment.isAdded() == false) {
            try {
                addBatCameraTipsFragment = new BatteryCameraKitTipsFragment();
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, addBatCameraTipsFragment, "addBatCameraTips");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the camera once the required replies are in. Modes 35–38 need view password, admin
     * password and Wi-Fi. Other modes need the view password plus either Wi-Fi set or no Wi-Fi
     * password chosen. For example, passwordSet true with wifiPassword null saves at once with
     * wifiSet false, which gives a wait time of 0.
     */
    private void updateDatabaseIfReady() {
        Log.i(TAG, "Update database, bPwd:" + passwordSet + " bWifi:" + wifiSet + " wifi pwd set:" + (wifiPassword != null));
        switch (wizardMode) {
            case 35:
            case 36:
            case 37:
            case 38:
                // These modes always pass false, so returnDeviceResult sets the AP-connected wait
                // time to 0.
                if ((cameraDevice != null) && passwordSet && adminPasswordSet && wifiSet) {
                    saveCameraInfo(cameraDevice, false);
                }
                break;
            default:
                if ((cameraDevice != null) && passwordSet && (wifiSet || (wifiPassword == null))) {
                    // Passes wifiSet on, so a Wi-Fi set that was confirmed gives the caller a 100
                    // wait time and no Wi-Fi set gives 0.
                    saveWifiSetup();
                }
                break;
        }
    }

    private void disconnectBleGatt() {
        if (bleService != null) {
            bleService.disconnect();
        }
    }

    private void dismissConnectProgress() {
        if ((connectProgress != null) && connectProgress.isShowing()) {
            connectProgress.dismiss();
        }
    }

    /**
     * Enables Wi-Fi on a worker thread and polls the state every 100 ms up to 100 times, about 10
     * s. An interrupt ends the wait early. Success posts WIFI_TURNED_ON 5 s later, and failure
     * posts TURN_ON_WIFI_FAILURE, which offers only to cancel.
     */
    private void startWifiEnable() {
        progressDialog = ProgressDialog.show(this, getString(R.string.tips_turn_on_wifi), getString(R.string.tips_wait_turn_on_wifi));
        new Thread(() -> {
            WifiManager wifiManager = wifiHelper.getWifiManager();
            wifiManager.setWifiEnabled(true);
            int time = 100;

            while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED && time > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    time = 0;
                }

                time--;
            }
            // The state is read again after the loop, so Wi-Fi that came up on the last poll still
            // counts as success.
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                searchHandler.sendEmptyMessage(TURN_ON_WIFI_FAILURE);
            } else
            searchHandler.sendEmptyMessageDelayed(WIFI_TURNED_ON, 5000);
        }).start();
    }

    /**
     * The SSID is passed to the fragment under the "DID" argument key.
     */
    private void showFoundDevicesFragment(String ssid) {
        if (foundDevicesFragment == null || foundDevicesFragment.isAdded() == false) {
            try {
                Bundle b = new Bundle();
                b.putString("DID", ssid);

                foundDevicesFragment = new FoundDevicesFragment();
                foundDevicesFragment.setArguments(b);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, foundDevicesFragment, "foundDevices");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both password flags are cleared whenever a new password fragment is created, so replies from
     * an earlier attempt cannot satisfy updateDatabaseIfReady.
     */
    private void showSetupDevicePasswordFragment(String did) {
        if (setupDevicePasswordFragment == null || setupDevicePasswordFragment.isAdded() == false) {
            passwordSet = false;
            adminPasswordSet = false;
            try {
                Bundle b = new Bundle();
                b.putString("DID", did);
                setupDevicePasswordFragment = new CamPasswordFragment();
                setupDevicePasswordFragment.setArguments(b);
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.main_container, setupDevicePasswordFragment, "setupDevicePassword");
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Checked after the 3 s wait in action 18 to choose between the success dialog and the
     * wrong-password message.
     */
    protected boolean isPasswordsSet() {
        return passwordSet && adminPasswordSet;
    }

    protected void dismissWifiDialog() {
        if (wifiDialog != null && wifiDialog.isShowing()) {
            wifiDialog.dismiss();
            wifiDialog = null;
        }
    }

    /**
     * Returns the live list that the scan callbacks keep adding to.
     */
    public List<BluetoothDevice> getBleDevices() {
        return bleDevices;
    }

    /**
     * Second BLE step, after the session key is stored. Reading the PASSWORD characteristic
     * returns the encrypted DID, which handleDataAvailable decrypts before it asks for the Wi-Fi
     * list.
     */
    public void requestDid() {
        if (passwordCharacteristic == null) {
            readCharacteristicByUuid(BleUuids.PASSWORD, false);
        } else {
            setCharacteristicNotify(passwordCharacteristic, false);
        }
    }

    /**
     * First BLE step, started by WizardHandler message 1 after service discovery. The reply
     * becomes aesKey in handleDataAvailable.
     */
    public void requestSessionKey() {
        readCharacteristicByUuid(BleUuids.SESSION_KEY, false);
    }

    /**
     * Third BLE step. The previous list and selection are cleared, then WizardHandler message 2
     * reads networkCharacteristics one at a time from index 0. Each reply schedules the next until
     * an unusable entry or the end.
     */
    public void requestWifiList() {
        showProgress(getString(R.string.txtWiFiSetting), getString(R.string.tips_wifi_retrieving));
        parsedWifiAps.clear();
        wifiSetCharacteristic = null;
        if (networkCharacteristics.size() > 0) {
            characteristicIndex = 0;
            if (wizardHandler != null) {
                wizardHandler.sendEmptyMessageDelayed(2, 50);
            }
        }
    }

    public List<android.net.wifi.ScanResult> getScanResults() {
        return wifiHelper.getScanResults();
    }

    /**
     * Creates the analytics instance and WizardHandler even when it later returns false. It
     * returns false when BLE is unsupported, there is no adapter, or Bluetooth is off; in the last
     * case it asks the user to enable it under request code 5. bleReceiver is registered only
     * once.
     */
    public boolean initBluetooth() {

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        wizardHandler = new WizardHandler(this);

        // Use this check to determine whether BLE is supported on the device.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 5);
            return false;
        }

        if (!bleReceiverRegistered) {
            bleReceiverRegistered = true;
            registerReceiver(bleReceiver, createBleIntentFilter());
        }

        return true;
    }

    /**
     * True when the phone is already joined to a camera access point of either family, which lets
     * action 12 skip the AP scan.
     */
    public boolean isHdOrSensorCamSsid() {
        return wifiHelper.getSsid().startsWith("HD-") || wifiHelper.getSsid().startsWith("SensorCam-");
    }

    public boolean isHdMode() {
        return ssidPrefix.equals("HD-");
    }

    public boolean isSensorCamMode() {
        return ssidPrefix.equals("SensorCam-");
    }

    /**
     * show() runs before setContentView, so the custom layout replaces the content of a dialog
     * that already exists and its buttons can be found. Reset opens the reset fragment, manual
     * opens settings, and the top-right button cancels the wizard.
     */
    protected void showSetupFailedDialog() {
        hideLoading();

        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar).create();
        dialog.show();
        dialog.setContentView(R.layout.wizard_outdoor_cam_setup_failed);
        dialog.setCancelable(false);

        Button resetButton = dialog.findViewById(R.id.wizardBtnReset);
        Button connManualButton = dialog.findViewById(R.id.wizardBtnConnManual);
        View title = dialog.findViewById(R.id.wizardTitle);
        title.findViewById(R.id.wizardTopLeftBtn).setVisibility(View.INVISIBLE);
        ImageView rightButton = title.findViewById(R.id.wizardTopRightBtn);

        resetButton.setOnClickListener(v -> {
            showOutdoorCameraResetFragment();
            dialog.dismiss();
        });
        connManualButton.setOnClickListener(v -> {
            startActivityForResult(
                    new Intent(FragmentActivityWizard.this, ActivitySetting.class),
                    ADD_EXIST_DEVICES);
            dialog.dismiss();
        });
        rightButton.setOnClickListener(view -> {
            dialog.dismiss();
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /**
     * Shows success for 3 s, then moves on to the Wi-Fi setup fragment. Only the delay goes
     * through searchHandler.
     */
    protected void showSaveSuccessDialog() {
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).create();
        dialog.show();
        dialog.setContentView(R.layout.wizard_setup_save_success_dialog);
        dialog.setCancelable(false);
        searchHandler.postDelayed(() -> {
            dialog.dismiss();
            showSetupDeviceWifiFragment();
        }, 3000);
    }

    /**
     * Same 3 s success display, then the save check runs again. The dialog is dismissed only if
     * still showing, since it cannot be cancelled but could already be gone.
     */
    protected void showSaveSuccessDelayed() {
        AlertDialog dialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).create();
        dialog.show();
        dialog.setContentView(R.layout.wizard_setup_save_success_dialog);
        dialog.setCancelable(false);
        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            updateDatabaseIfReady();
        }, 3000);
    }

    void closeWizard() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Setting menuShown here is what stops later onResume calls from repeating the network checks.
     */
    protected void showWizardStart() {
        menuShown = true;
        if (getResources().getBoolean(R.bool.show_wizard_menu)) {
            showAddDevicesMenuFragment();
        } else {
            startHdSetup();
        }
    }

    /**
     * Builds a new camera session with the default password. In mode 38 the name is "HD-" plus the
     * second dash-separated part of the DID, so a DID such as ABCD-123456-EFGH gives HD-123456.
     * Otherwise the SSID is the name. Both listeners are registered before connecting, and all
     * later events arrive through postMessage.
     */
    private boolean startCameraConnect(String did) {
        String message = wizardMode == 38 ? did : currentSsid + " DID:" + did;

        debugText.setText("Start connect to " + message);
        cameraDevice = new CameraDevice(context);
        cameraDevice.setDid(did);
        cameraDevice.setPassword(devicePassword);
        cameraDevice.setName(wizardMode == 38 ? "HD-" + did.split("-")[1] : currentSsid);
        cameraDevice.resetConnectCounts();
        cameraDevice.registerListener((FrameListener) this);
        cameraDevice.registerListener((MessageSink) this);
        CameraDevice.setDebug(true);

        return cameraDevice.startConnect(0);
    }

    /**
     * Only one instance is kept, and an open one is closed before the new one is shown. OK ends
     * the wizard.
     */
    private void showTurnOffBluetoothDialog(String errorMsg) {
        if (bluetoothOffDialog != null && bluetoothOffDialog.isShowing()) {
            bluetoothOffDialog.dismiss();
        }
        bluetoothOffDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(errorMsg)
                .setMessage(R.string.turnOffBluetoorhAndLocationTips)
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialogInterface, i) -> finish())
                .setCancelable(false)
                .show();
    }

    /**
     * OK returns to the add-device fragment for the current product family. The countdown is
     * cancelled first so it cannot fire behind the dialog, and any exception from showing is
     * logged instead of thrown.
     */
    protected void showAlertDialog(CharSequence title, CharSequence msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialog, which) -> {
                    if (isHdMode()) {
                        showAddDevicesFragment();
                    } else if (isSensorCamMode()) {
                        showAddSensorDevicesFragment();
                    }
                });
        try {
            cancelSearchCountdown();
            builder.show();
        } catch (Exception e) {
            Log.e(TAG, "showAlertDialog exception, " + e.toString());
        }
    }

    /**
     * The address is only null-checked here. onServiceConnected connects to bleDevice. The bind
     * result is kept so disconnectBleService knows whether to unbind.
     */
    private void bindBleService(String address) {
        if (address == null) return;
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bleServiceBound = bindService(gattServiceIntent, bleServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Posted to the UI thread because BLE broadcasts and callbacks can call it.
     */
    private void showProgress(final CharSequence title, final CharSequence message) {
        runOnUiThread(() -> showProgressDialog(context, title, message));
    }

    private void hideKeyboard(View v) {
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Event fields for the BLE connect and disconnect analytics. bleDevice must be set, and the
     * RSSI comes from the scan lists through getRssiOf.
     */
    private Bundle buildEventBundle(int status, int newState) {
        PhoneInfo phoneInfo = PhoneInfo.getInstance();
        NetworkHelper networkHelper = NetworkHelper.getInstance(context);
        Bundle b = new Bundle();
        b.putString("app_id", "com.example.camera");
        b.putString("app_ver", "2.2.5.2");
        b.putString("time_rag", String.valueOf(System.currentTimeMillis()));
        b.putString("phone_vender", phoneInfo.getVendor());
        b.putString("phone_model", phoneInfo.getModel());
        b.putString("ble_device_name", bleDevice.getName());
        b.putString("ble_mac_address", bleDevice.getAddress());
        b.putString("ble_rssi", getRssiOf(bleDevice));
        b.putString("ble_gatt_status", String.valueOf(status));
        b.putString("ble_gatt_new_state", String.valueOf(newState));
        b.putString("gps_status", networkHelper.isLocationEnabled() ? "Enabled" : "Disabled");
        b.putString("mobile_data_status", NetworkHelper.isMobileDataEnabled(getApplicationContext()) ? "Enabled" : "Disabled");
        return b;
    }

    /**
     * Manual-join instructions for the given SSID. Confirm opens system Wi-Fi settings and leaves
     * the dialog open. The reference is kept so WifiStateReceiver can close it once the right
     * network connects.
     */
    protected void showWifiSettingDialog(String ssid) {
        dismissWifiDialog();
        wifiDialog = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth).create();
        wifiDialog.show();
        wifiDialog.setContentView(R.layout.wizard_setup_wifi_setting_dialog);
        wifiDialog.setCancelable(false);
        TextView tips = wifiDialog.findViewById(R.id.tv_tips_txt);
        tips.setText(getString(R.string.tips_connect_wifi) + ssid + "\n" + getString(R.string.tips_connect_wifi_password));

        wifiDialog.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            context.startActivity(intent);
        });
        wifiDialog.findViewById(R.id.btn_cancel).setOnClickListener(v -> dismissWifiDialog());
    }

    /**
     * The layout may leave out any of the three buttons, so each is null-checked. Every click
     * closes the dialog. Back and Cancel end the wizard. Go either opens the settings intent or,
     * when there is none, becomes Next and starts the wizard.
     */
    private void showNetworkSettingDialog(int dialogLayoutId, Intent settingsIntent) {
        final AlertDialog dialog = DialogFactory.create(context, dialogLayoutId);
        dialog.setCancelable(false);
        View.OnClickListener clickListener = (v) -> {

            switch (v.getId()) {
                case R.id.btnWizardBack:
                case R.id.btnWizardCancel:
                    finish();
                    break;

                case R.id.btnWizardGoSettings:
                    if (settingsIntent == null)
                        showWizardStart();
                    else
                        startActivity(settingsIntent);
                    break;

                default:
                    break;
            }
            dialog.dismiss();
        };

        Button btnGo = dialog.findViewById(R.id.btnWizardGoSettings);
        Button btnCancel = dialog.findViewById(R.id.btnWizardCancel);
        ImageButton btnBack = dialog.findViewById(R.id.btnWizardBack);

        if (btnGo != null) {
            if (settingsIntent == null) btnGo.setText(R.string.btn_next);
            btnGo.setOnClickListener(clickListener);
        }
        if (btnCancel != null) {
            btnCancel.setOnClickListener(clickListener);
        }
        if (btnBack != null) {
            btnBack.setOnClickListener(clickListener);
        }
    }

    /**
     * Legacy advertisement check: the record is parsed into AD structures, the extracted data must
     * start with a fixed hex prefix, and after removing every byte outside printable ASCII (space
     * to tilde) it must equal the fixed filter string, ignoring case.
     */
    private boolean isBleDeviceMatch(byte[] scanRecord) {
        Map<Integer, byte[]> records = ScanRecordParser.parse(scanRecord);
        if (records != null) {
            byte[] data = ScanRecordParser.getData(records);
            String shortUUID = ScanRecordParser.toHex(data);
            if (shortUUID != null && shortUUID.startsWith("0C11")) {
                String filterData = new String(data);
                filterData = filterData.replaceAll("[^ -~]", "");
                return filterData.equalsIgnoreCase("86710851");
            }
        }
        return false;
    }

    /**
     * bleDevice is set before binding because onServiceConnected, reconnects and analytics all
     * read it. Any previous GATT link is dropped first.
     */
    private void connectBleDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }

        bleDevice = device;
        disconnectBleGatt();
        connectBleAndNotify(device.getName(), device.getAddress());
    }

    /**
     * Shows the waiting dialog, binds the service, which then connects, and starts the 120 s
     * connect timeout, in that order.
     */
    private void connectBleAndNotify(String name, String address) {
        showProgress(getString(R.string.tips_waiting), name + " " + getString(R.string.info_connecting));

        bindBleService(address);
        startConnectCountdown();
    }

    /**
     * Shared title-bar setup for fragments. A null listener hides its button. A titleResId of 0 or
     * less leaves the current title text as it is.
     */
    public void setupTitleBar(View view, int titleResId, View.OnClickListener leftListener, View.OnClickListener rightListener) {
        View titleView;
        if (view != null) {
            titleView = view.findViewById(R.id.wizardTitle);
        } else {
            titleView = null;
        }
        if (titleView != null) {
            ImageView leftButton = titleView.findViewById(R.id.wizardTopLeftBtn);
            ImageView rightButton = titleView.findViewById(R.id.wizardTopRightBtn);
            TextView titleText = titleView.findViewById(R.id.wizardTopTitle);
            if (titleText != null && titleResId > 0) {
                titleText.setText(getString(titleResId));
            }
            if (leftButton != null) {
                leftButton.setOnClickListener(leftListener);
                leftButton.setVisibility(leftListener == null ? View.INVISIBLE : View.VISIBLE);
            }
            if (rightButton != null) {
                rightButton.setOnClickListener(rightListener);
                rightButton.setVisibility(rightListener != null ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void logBleDisconnected(int status, int newState) {
        Bundle b = buildEventBundle(status, newState);
        b.putString(FirebaseAnalytics.Param.ITEM_ID, "item_disconnected");
        logFirebaseEvent("event_ble_disconnected", b);
    }

    /**
     * The parameters shadow the fields, so both the instance prefix and the static mode are set
     * explicitly. Mode 31 also starts the BLE scan. Modes not listed only set the state.
     */
    private void startSetupMode(String ssidPrefix, int wizardMode) {
        this.ssidPrefix = ssidPrefix;
        wifiHelper.rescan(this.ssidPrefix);
        FragmentActivityWizard.wizardMode = wizardMode;
        switch (wizardMode) {
            case 31:
                startBleScan();
                showAddDevicesFragment();
                break;

            case 32:
                showAddSensorDevicesFragment();
                break;

            case 35:
            case 36:
            case 37:
                showAddOutdoorCameraFragment();
                break;

            default:
                break;
        }
    }

    /**
     * The camera's current name, DID and password are what get stored.
     */
    private void saveCameraInfo(CameraDevice camera, boolean wifiSetEnabled) {
        returnDeviceResult(camera.getName(), camera.getDid(), camera.getPassword(), wifiSetEnabled);
    }

    /**
     * Stores the device in DeviceDb, then returns its id to the caller with a wait time of 100
     * when Wi-Fi was set and 0 otherwise, and finishes.
     */
    private void returnDeviceResult(String deviceName, String deviceDid, String devicePassword, boolean wifiSetEnabled) {
        long deviceId = DeviceDb.addDevice(context, deviceName, deviceDid, devicePassword);
        Intent intent = new Intent();
        intent.putExtra("P2PDev_id", deviceId);
        intent.putExtra(getString(R.string.extra_wait_ap_connected_time), wifiSetEnabled ? 100 : 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Clears searchResults before the search thread starts. Results are merged on the UI thread
     * and DIDs already in DeviceManager are skipped; unlike showSearchResults, no DID filter or
     * blacklist is applied. A non-null adapter is refreshed afterwards.
     */
    private void searchLan(final DeviceListAdapter adapter) {
        SearchDID.searchLANCallback lanCallback = results -> runOnUiThread(() -> {
            for (SearchLAN_Result result : results) {
                boolean found = false;
                for (CameraDevice device : DeviceManager.getInstance(context).getDevices()) {
                    found = result.getDevId().equals(device.getDid());
                    if (found) {
                        Log.d(TAG, "did match " + result.getDevId() + " is in contains " + device.getDid());
                        break;
                    }
                }
                if (!found) {
                    searchResults.add(result);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });

        searchResults.clear();
        Thread thread = new Thread(() -> SearchDID.geInstance(context).searchLAN(3, unencryptedLanSearch, encryptedLanSearch, lanCallback, true));
        thread.start();
    }

    /**
     * 0xc0000000 is black with alpha 0xC0, 192 of 255, so about 75% opaque behind the spinner.
     */
    private void showLoading(CharSequence hint) {
        if (loadingAnimation != null) {
            debugText.setText(hint);
            wizardBgLayout.setBackgroundColor(0xc0000000);
            loadingAnimation.start();
            debugText.setVisibility(TextView.VISIBLE);
            loadingImage.setVisibility(ImageView.VISIBLE);
        }
    }

    /**
     * Repackages a CameraDevice event as a Message so deviceMessageHandler runs it on its own
     * looper. Reply bytes go under the "data" key that handleMessage reads.
     */
    @Override
    public void postMessage(int msgId, Object viewTag, byte[] data) {
        Message m = deviceMessageHandler.obtainMessage();
        m.what = msgId;
        m.obj = viewTag;
        if (data != null) {
            Bundle b = new Bundle();
            b.putByteArray("data", data);
            m.setData(b);
        }
        deviceMessageHandler.sendMessage(m);
    }

    /**
     * This overload sets no bundle, so handleMessage sees data as null for these events.
     */
    @Override
    public void postMessage(int msgId, Object viewTag, int param1, int param2) {
        Message m = deviceMessageHandler.obtainMessage();
        m.what = msgId;
        m.arg1 = param1;
        m.arg2 = param2;
        m.obj = viewTag;
        deviceMessageHandler.sendMessage(m);
    }

    /**
     * Central dispatcher for fragment actions read from the "action" key. Some codes also serve as
     * wizard modes: 31, 32 and 35–37 start setup modes, and action 5 switches to mode 38.
     */
    @Override
    public void onSensorSelected(Bundle b) {
        int action = b.getInt("action");
        switch (action) {
            case 0:
                break;

            case 1: {
                showAddDevicesFragment();
                break;
            }
            case 2: {
                openDeviceSettings();
                break;
            }
            case 3: {
                showSuperSonicDevices();
                break;
            }
            // LAN search judged after 5 s by startSearchCountdown.
            case 4: {
                startSearchCountdown();
                break;
            }
            case 5: {
                wizardMode = 38;
                startDidSearch();
                break;
            }
            // QR result. The name is "HD-" plus the second dash-separated part of the code, or
            // "IPCAMERA" when there is none, and the device is saved at once with the default
            // password and a wait time of 100.
            case 50: {
                String qrData = b.getString("qrCode");
                returnDeviceResult(qrData == null ? "IPCAMERA" : "HD-" + qrData.split("-")[1], qrData, devicePassword, true);
                break;
            }
            case 11: {
                showBatCameraTipsFragment();
                break;
            }
            // If the phone is already on a camera AP, the DID search starts directly; otherwise
            // the wizard scans for camera APs first.
            case 12: {
                if (isHdOrSensorCamSsid()) {
                    startDidSearch();
                } else {
                    searchWiFiDevices();
                }
                break;
            }
            // Joins the AP at the chosen index, trying a saved configuration first and then adding
            // one with the default direct password. When both fail, the manual-join dialog
            // appears. The receiver is registered either way and starts the DID search once the
            // SSID connects; the 60 s timer otherwise posts SEARCH_TIMEOUT.
            case 13: {
                Log.d(TAG, "fragmentCallBack CONNECT_SOFT_AP");
                List<android.net.wifi.ScanResult> results = wifiHelper.getScanResults();
                int scanId = b.getInt("index");
                currentSsid = results.get(scanId).SSID;
                if (!wifiHelper.connectToSaved(currentSsid) && -1 == wifiHelper.addNetwork(currentSsid, wifiDirectPassword)) {
                    Log.e(TAG, "自动联网失败================");
                    showWifiSettingDialog(currentSsid);
                }
                registerSsidReceiver();

                countDownTimer = new CountDownTimer(60000, 1000) {
                    int countdown = 59;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText(String.valueOf(countdown));
                        countdown--;
                    }

                    @Override
                    public void onFinish() {
                        countdownText.setText("");
                        searchHandler.sendEmptyMessage(SEARCH_TIMEOUT);
                    }
                }.start();
                break;
            }
            // The timer starts before the passwords are sent. It checks every 200 ms for 5 s,
            // stops early once the same condition updateDatabaseIfReady uses holds, and shows the
            // busy toast only when nothing was confirmed.
            case 14: {
                new CountDownTimer(5000, 200) {
                    @Override
                    public void onTick(long millisUnitlFinished) {
                        if (passwordSet && (wifiSet || (wifiPassword == null)))
                            cancel();
                    }

                    @Override
                    public void onFinish() {
                        if (!passwordSet && !wifiSet && (wifiPassword != null)) {
                            Toast.makeText(context, getText(R.string.toast_systembusy), Toast.LENGTH_LONG).show();
                        }
                    }

                }.start();
                sendDevicePasswords();
                break;
            }
            // Rescans with the current prefix and returns to the add-device fragment for that
            // family.
            case 15: {
                wifiHelper.rescan(ssidPrefix);
                if (isHdMode()) {
                    showAddDevicesFragment();
                } else if (isSensorCamMode()) {
                    showAddSensorDevicesFragment();
                }
                break;
            }
            case 17: {
                searchHandler.sendEmptyMessage(1006);
                break;
            }
            // Stores the view password in the static field that the message-22 handler copies onto
            // the camera. Both passwords use the device default as the old value. After 3 s
            // isPasswordsSet decides between success and the wrong-password dialog. Without a
            // cameraDevice, the spinner is shown and no timer is started.
            case 18: {
                showLoading(getString(R.string.tips_waiting));
                String camName = b.getString("camName", "IP Camera");
                viewPassword = b.getString("viewPassword");
                String adminPassword = b.getString("adminPassword");
                if (cameraDevice != null) {
                    if ((viewPassword != null)) {
                        cameraDevice.sendPasswords(devicePassword.getBytes(), viewPassword.getBytes());
                    }
                    if ((adminPassword != null)) {
                        cameraDevice.setAdminPassword(devicePassword.getBytes(), adminPassword.getBytes());
                    }
                    cameraDevice.setName(camName);
                    countDownTimer = new CountDownTimer(3000, 1000) {
                        @Override
                        public void onTick(long millisUnitlFinished) {

                        }

                        @Override
                        public void onFinish() {
                            hideLoading();
                            if (isPasswordsSet()) {
                                showSaveSuccessDialog();
                            } else {
                                showMessageDialog(getText(R.string.tips), getText(R.string.info_connect_wrong_pwd).toString());
                            }
                        }
                    }.start();
                }
                break;
            }
            // The local variable shadows the static field, so this case leaves the static
            // wifiPassword unchanged. The static wifiApInfo must already hold the chosen network.
            case 19: {
                String wifiPassword = b.getString("wifiPassword");
                if (wifiPassword != null) {
                    cameraDevice.setWifi(wifiApInfo, wifiPassword.getBytes());
                }
                break;
            }
            // With turn_off_ap_mode set, a WifiApInfo built from fixed values is sent with the
            // default direct password, and wifiSet waits for reply 30. Otherwise Wi-Fi counts as
            // done at once. Either way the save check runs now.
            case 20: {
                if (getResources().getBoolean(R.bool.turn_off_ap_mode)) {
                    byte[] ssid = "SSID".getBytes();
                    wifiApInfo = new WifiApInfo(ssid, (byte) 2, (byte) 3, (byte) 0, (byte) 1);
                    cameraDevice.setWifi(wifiApInfo, wifiDirectPassword.getBytes());
                } else {
                    wifiSet = true;
                }
                updateDatabaseIfReady();
                break;
            }
            // Scanning stops before connecting, and the index refers to the order of
            // getBleDevices.
            case 21: {
                Log.d(TAG, "fragmentCallBack CONNECT_CONNECT_BLE");
                stopBleScan();
                connectBleDevice(bleDevices.get(b.getInt("index")));
                break;
            }
            // HD and outdoor modes need Bluetooth. When initBluetooth returns false, for example
            // while the user is asked to enable it, the mode is not started.
            case 31:
            case 35:
            case 36:
            case 37: {
                if (!initBluetooth())
                    return;
                startSetupMode("HD-", action);
                break;
            }
            case 32: {
                startSetupMode("SensorCam-", action);
                break;
            }
            case 33: {
                startBleSetup();
                break;
            }
            case 34: {
                showBatCameraKitFragment();
                break;
            }
            default:
                break;
        }
    }

    /**
     * OK restarts setup for the current family. The countdown is cancelled first so it cannot fire
     * behind the dialog.
     */
    protected void showMessageDialog(CharSequence title, String message) {
        cancelSearchCountdown();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(TextFormatter.format(getText(R.string.btn_ok)), (dialog, which) -> {
                    if (isHdMode()) {
                        startHdSetup();
                    } else if (isSensorCamMode()) {
                        startSensorCamSetup();
                    }
                });
        builder.show();
    }

    /**
     * Shows the DID as 'HD-' plus its second dash-separated part. Next opens the password
     * fragment, which also clears the password flags.
     */
    protected void showConnectedDialog(String did) {
        hideLoading();
        AlertDialog dialog = DialogFactory.create(context, R.layout.wizard_outdoor_cam_connected);
        TextView didText = dialog.findViewById(R.id.wizard_connected_text_did);
        Button nextButton = dialog.findViewById(R.id.wizardOdCamConnConnectedBtnNext);
        didText.setText("'HD-" + did.split("-")[1] + "'");
        nextButton.setOnClickListener(v -> {
            showSetupDevicePasswordFragment(did);
            dialog.dismiss();
        });
    }

    /**
     * Accepts a service-data entry when the UUID's first eight hex digits, lowercased, equal the
     * fixed value and the data equals the fixed nine-byte array exactly. That array ends with a
     * zero byte, so the advertised data must have exactly that length.
     */
    private boolean isScanEntryMatch(Map.Entry<ParcelUuid, byte[]> entry) {
        byte[] serviceFilterData = {0x38, 0x36, 0x37, 0x31, 0x30, 0x38, 0x35, 0x31, 0x00};
        String partialUuid = entry.getKey().getUuid().toString().substring(0, 8).toLowerCase();
        boolean uuidCorrect = partialUuid.equals("0000110c");
        boolean dataCorrect = Arrays.equals(serviceFilterData, entry.getValue());
        return (uuidCorrect && dataCorrect);
    }

    /**
     * Duplicates are found through BluetoothDevice equality. A repeat only refreshes its RSSI at
     * the same index, and the first scan record is kept.
     */
    public void addLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.v(TAG, "LeDeviceListAdapter, addDevice " + device.getName() + " rssi:" + rssi + " addr:" + device.getAddress());

        if (!bleDevices.contains(device)) {
            bleDevices.add(device);
            bleRssiList.add(rssi);
            bleScanRecords.add(scanRecord);
        } else {
            int position = bleDevices.indexOf(device);
            bleRssiList.set(position, rssi);
        }
    }

    /**
     * Needs a bound service and an address, otherwise nothing happens. The connect result is only
     * logged, and the outcome arrives as a broadcast.
     */
    private void reConnectBleDevice(String address, int status, int newState) {
        if ((bleService != null) && (address != null)) {
            String name = bleDevice.getName() + " " + getString(R.string.info_reconnect);
            showProgress(getString(R.string.info_reconnect), name);

            Log.d(TAG, "reConnectBleDevice, BluetoothLeService Connect result=" + bleService.connect(address) + " dev addr=" + address);
        }
    }

    // Prepends a 16-byte header to the encrypted command
    private byte[] encryptCommand(int type, byte[] message, int length) {
        // The output is always 16 bytes longer than the message. aesKey must already hold the
        // session key.
        byte[] result = new byte[message.length + 16];
        AESCodec.IoctrlEnc(aesKey, type, message, result);
        return result;
    }

    /**
     * Returns only the payload. The codec checks and decrypts the buffer, the header gives the
     * payload length, and that many bytes are copied from offset 16. For example, a 56-byte buffer
     * whose header says 40 returns bytes 16 to 55. Without a key, null input or a failed check, it
     * returns null.
     */
    private byte[] decryptPayload(byte[] encrypted) {
        if ((aesKey != null) && (encrypted != null) && verifyAndDecrypt(encrypted, encrypted.length) >= 0) {
            PacketHeader head = new PacketHeader();
            head.parse(encrypted, 0);
            byte[] decrypted = new byte[head.getLength()];
            System.arraycopy(encrypted, 16, decrypted, 0, head.getLength());
            return decrypted;
        }
        return null;
    }

    /**
     * Anything shorter than the 16-byte header is rejected with -2 before the codec is called.
     * Callers treat any negative result as failure.
     */
    private int verifyAndDecrypt(byte[] encrypted, int size) {
        if (size < 16) {
            return -2;
        }

        return AESCodec.IoctrlDec(aesKey, encrypted, 0);
    }

    /**
     * Only the service matching BleUuids.SERVICE is sorted into characteristics. retryRequested is
     * cleared here so the list dialog can show after a retried connection. The session-key read is
     * scheduled 50 ms later through WizardHandler.
     */
    private void setupGattCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        retryRequested = false;
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        String unknownCharaString = getResources().getString(R.string.unknown_characteristic);

        for (BluetoothGattService gattService : gattServices) {
            String uuid = gattService.getUuid().toString();
            BleUuids.describe(uuid, unknownServiceString);
            if (uuid.equals(BleUuids.SERVICE)) {
                normalCharacteristics = new ArrayList<>();
                networkCharacteristics = new ArrayList<>();
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String charUuid = gattCharacteristic.getUuid().toString();
                    BleUuids.describe(charUuid, unknownCharaString);
                    if (charUuid.equals(BleUuids.PASSWORD)) {
                        passwordCharacteristic = gattCharacteristic;
                    } else if (charUuid.startsWith(BleUuids.WIFI_NETWORK_PREFIX)) {
                        networkCharacteristics.add(gattCharacteristic);
                    } else {
                        normalCharacteristics.add(gattCharacteristic);
                    }
                }
            }
        }
        if (wizardHandler != null) {
            wizardHandler.sendEmptyMessageDelayed(1, 50);
        }
    }

    /**
     * Handles read replies in BLE order: the session key is stored raw and triggers the DID read,
     * the encrypted DID triggers the Wi-Fi list read, and network replies are either list entries
     * or the result of a Wi-Fi set.
     */
    private void handleDataAvailable(Intent intent) {
        Bundle bundle = intent.getBundleExtra("bluetooth.le.bundle");
        if (bundle == null) {
            return;
        }

        String uuid = bundle.getString("bluetooth.le.bundle.NAME");
        if (uuid == null) {
            return;
        }

        byte[] data = bundle.getByteArray("bluetooth.le.EXTRA_DATA");
        if (data == null) {
            return;
        }

        if (uuid.equals(BleUuids.SESSION_KEY)) {
            aesKey = new byte[data.length];
            System.arraycopy(data, 0, aesKey, 0, data.length);
            requestDid();
        } else if (uuid.equals(BleUuids.PASSWORD)) {
            data = decryptPayload(data);
            if ((data != null) && (data.length > 0)) {
                // NUL padding is stripped. An undecryptable reply leaves cameraDid unchanged, but
                // the Wi-Fi list is still requested.
                cameraDid = new String(data).replaceAll("\0", "");
            }
            requestWifiList();
        } else if (uuid.startsWith(BleUuids.WIFI_NETWORK_PREFIX)) {
            data = decryptPayload(data);
            if (data == null) {
                Log.e(TAG, "ParseCharaData, decryptharacteristicData failure");
                return;
            }

            WifiApInfo wifiApInfo = new WifiApInfo(data);
            boolean matchFound;

            // A reply on the characteristic just written carries the result of the set: status 1
            // moves on to the password change, any other status reports failure.
            if ((wifiSetCharacteristic != null) && uuid.equals(wifiSetCharacteristic.getUuid().toString())) {
                if (wifiApInfo.status == 1) {
                    this.showPasswordDialog();
                } else {
                    showWifiConnectFailedDialog();
                }
                Log.i(TAG, "ParseCharaData, Set Wi-Fi AP=" + wifiApInfo.getString(0) + " rssi=" + wifiApInfo.rssi + " status=" + wifiApInfo.status + " data length=" + data.length);
            } else {
                // An entry is kept only with a positive RSSI and a non-empty SSID. The first
                // unusable entry, or the end of the list, opens the dialog. For example, with five
                // network characteristics where the fourth is empty, the dialog shows three
                // networks after four reads.
                characteristicIndex++;
                matchFound = wifiApInfo.rssi > 0;
                matchFound = matchFound && wifiApInfo.getString(0).length() > 0;
                if (matchFound) {
                    parsedWifiAps.add(wifiApInfo);
                }

                if (!matchFound || ((networkCharacteristics == null) || (characteristicIndex >= networkCharacteristics.size()))) {
                    showWifiListDialog();
                } else {
                    wizardHandler.sendEmptyMessageDelayed(2, 50);
                }
            }
        }
    }

    /**
     * Reuses one non-cancelable progress dialog, changing its title and message, so repeated
     * progress steps never stack dialogs.
     */
    private void showProgressDialog(final Context context, final CharSequence title, final CharSequence message) {
        if (connectProgress == null) {
            connectProgress = new ProgressDialog(context, AlertDialog.THEME_HOLO_LIGHT);
            connectProgress.setCancelable(false);
        }
        connectProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        connectProgress.setTitle(title);
        connectProgress.setMessage(message);
        if (!connectProgress.isShowing()) {
            connectProgress.show();
        }
    }

    /**
     * Each password must fit its 32-byte half. A longer new password makes arraycopy throw. The
     * encrypted type-21 command goes to the PASSWORD characteristic, and the new password is
     * remembered only when the write was issued.
     */
    private void sendPasswordChange(String oldPwd, String newPwd) {
        // Old password in the first 32 bytes, new password in the last 32 bytes
        byte[] data = new byte[64];
        Arrays.fill(data, (byte) 0);
        System.arraycopy(oldPwd.getBytes(), 0, data, 0, oldPwd.getBytes().length);
        System.arraycopy(newPwd.getBytes(), 0, data, 32, newPwd.getBytes().length);
        data = encryptCommand(21, data, data.length);
        if (writeCharacteristic(passwordCharacteristic, data)) {
            securityCode = newPwd;
            showProgress(getString(R.string.tips_waiting), getString(R.string.dialog_ModifySecurityCode));
        }
    }

    /**
     * Matches by SSID string. The first match wins, and its position picks the characteristic. It
     * returns null when the SSID is absent.
     */
    private BluetoothGattCharacteristic findCharacteristicFor(WifiApInfo info) {
        BluetoothGattCharacteristic result = null;
        int position = 0;
        for (WifiApInfo apInfo : parsedWifiAps) {
            if (apInfo.getString(0).equals(info.getString(0))) {
                result = networkCharacteristics.get(position);
                break;
            }
            position++;
        }
        return result;
    }

    /**
     * Searches normalCharacteristics only and reads every characteristic whose UUID matches.
     */
    private void readCharacteristicByUuid(String uuid, boolean enable) {
        if (uuid != null && normalCharacteristics != null) {
            for (BluetoothGattCharacteristic gattCharacteristic : normalCharacteristics) {
                String charUuid = gattCharacteristic.getUuid().toString();
                if (charUuid.equals(uuid)) {
                    setCharacteristicNotify(gattCharacteristic, enable);
                }
            }
        }
    }

    /**
     * A readable characteristic first turns off notifications on the previously enabled one, then
     * gets read. Notifications are enabled only when enable is true, and every caller here passes
     * false, so this always ends in a read.
     */
    private void setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        int property = characteristic.getProperties();
        if ((property & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            if (notifyCharacteristic != null) {
                bleService.setCharacteristicNotification(notifyCharacteristic, false);
                notifyCharacteristic = null;
            }
            bleService.readCharacteristic(characteristic);
        }
        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            if (enable) {
                notifyCharacteristic = characteristic;
                bleService.setCharacteristicNotification(characteristic, true);
            }
        }
    }

    /**
     * Writes only when the characteristic allows plain writes. Otherwise it returns false without
     * contacting the service.
     */
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] cmd) {
        boolean success = false;
        int property = characteristic.getProperties();
        if ((property & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
            characteristic.setValue(cmd);
            success = bleService.writeCharacteristic(characteristic);
        }
        return success;
    }

    /**
     * Events are dropped when initBluetooth has not created the analytics instance.
     */
    private void logFirebaseEvent(String eventName, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Linear search over the parallel scan lists. It returns the string "null" when the device was
     * never scanned, so the value goes straight into the event bundle.
     */
    String getRssiOf(BluetoothDevice device) {
        for (int i = 0; i < bleDevices.size(); i++) {
            if (bleDevices.get(i).equals(device)) {
                return String.valueOf(bleRssiList.get(i));
            }
        }
        return "null";
    }

    private void logBleConnected(int status, int newState) {
        Bundle b = buildEventBundle(status, newState);
        b.putString(FirebaseAnalytics.Param.ITEM_ID, "item_connected");
        logFirebaseEvent("event_ble_connected", b);
    }

    private boolean isSetupInProgress() {
        return false;
    }

    private boolean hasWrongPassword() {
        return false;
    }

    /**
     * Frames are ignored. The wizard registers as a FrameListener only alongside the message sink.
     */
    @Override
    public void onFrame(Bitmap bitmap, Object viewTag) {

    }

    /**
     * Drives the BLE steps with delayed messages: 1 reads the session key, 2 reads the network
     * characteristic at characteristicIndex, and 3 stores the device and finishes.
     */
    @SuppressLint("HandlerLeak")
    private class WizardHandler extends Handler {
        private WeakReference<FragmentActivityWizard> wizardRef;

        WizardHandler(FragmentActivityWizard wizard) {
            wizardRef = new WeakReference<>(wizard);
        }

        @Override
        public void handleMessage(Message msg) {
            if (wizardRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    requestSessionKey();
                    break;
                case 2:
                    setCharacteristicNotify(networkCharacteristics.get(characteristicIndex), false);
                    break;
                case 3:
                    // The device is stored with the BLE name, the decrypted DID and the new
                    // security code, then returned with a 20 s AP wait and the send-token flag, as
                    // in the BLE-activity path.
                    long deviceId = DeviceDb.addDevice(context, bleDevice.getName(), cameraDid, securityCode);
                    Intent intent = new Intent();
                    intent.putExtra("P2PDev_id", deviceId);
                    intent.putExtra(getString(R.string.extra_wait_ap_connected_time), 20);
                    intent.putExtra(getString(R.string.extra_send_token), true);
                    setResult(RESULT_OK, intent);
                    Toast.makeText(context, getString(R.string.setting_wizard_page_found_device_title), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * WiFi状态接受组件
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Keeps only the first successful connection to currentSsid, tracked by wifiConnected.
         * That connection starts the DID search 1 s later and unregisters the receiver. A
         * connection to any other SSID asks for currentSsid again.
         */
        boolean wifiConnected = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = state == NetworkInfo.State.CONNECTED;
                    if (isConnected) {
                        String currentName = wifiHelper.getSsid();

                        if (!currentName.equals(currentSsid)) {
                            String ip = wifiHelper.getIpAddress();
                            Log.w(TAG, currentName + " Connect failure ip:" + ip);
                            wifiHelper.connectToSaved(currentSsid);
                            return;
                        }
                        // The manual-join dialog is closed as soon as the target SSID connects.
                        dismissWifiDialog();
                        boolean result = NetworkHelper.isPoorNetworkAvoidanceEnabled(getApplicationContext());
                        Log.i(TAG, "Is poor network avoidance enabled = " + result);
                        if (!wifiConnected) {
                            wifiConnected = true;
                            searchHandler.sendEmptyMessageDelayed(START_SEARCH, 1000);
                            unregisterSsidReceiver();
                        }
                        String ip = wifiHelper.getIpAddress();
                        Log.i(TAG, currentName + " CONNECTED ip:" + ip);
                    }
                }
            }
            // The supplicant state text is built only for the log. The flow changes only on an
            // authentication error.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo info = wifiHelper.getConnectionInfo();
                SupplicantState supState = info.getSupplicantState();
                String state = "unkown";
                if (supState == SupplicantState.ASSOCIATED) {
                    state = "正在連結(ASSOCIATED)...";
                } else if (supState.toString().equals("AUTHENTICATING")) {
                    state = "正在驗證(AUTHENTICATING)";
                } else if (supState == SupplicantState.ASSOCIATING) {
                    state = "正在連接(ASSOCIATING)...";
                } else if (supState == SupplicantState.COMPLETED) {
                    state = "正在獲取IP位址...";
                } else if (supState == SupplicantState.DISCONNECTED) {
                    state = "已斷開(DISCONNECTED)";
                } else if (supState == SupplicantState.DORMANT) {
                    state = "暫停活動";
                } else if (supState == SupplicantState.FOUR_WAY_HANDSHAKE) {
                    state = "正在連接(FOUR_WAY_HANDSHAKE)...";
                } else if (supState == SupplicantState.GROUP_HANDSHAKE) {
                    state = "正在連接(GROUP_HANDSHAKE)...";
                } else if (supState == SupplicantState.INACTIVE) {
                    state = "已斷開(INACTIVE)";
                } else if (supState == SupplicantState.INVALID) {
                    state = "無效(INVALID)";
                } else if (supState == SupplicantState.SCANNING) {
                    state = "正在掃描(SCANNING)...";
                } else if (supState == SupplicantState.UNINITIALIZED) {
                    state = "未初始化(UNINITIALIZED)";
                }
                Log.v(TAG, "SUPPLICANT_STATE_CHANGED_ACTION:" + info.getSSID() + ", state:" + state);
                // An authentication failure posts 1005, which opens the manual-join dialog for
                // currentSsid.
                if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1) == WifiManager.ERROR_AUTHENTICATING) {
                    Log.e(TAG, "***** SSID_ConncetReceiver, ERROR_AUTHENTICATING *****");
                    searchHandler.sendEmptyMessage(1005);
                }
            }
        }
    }

    /**
     * List adapter over searchResults that shows each DID. Views are recycled through the
     * ViewHolder stored as the view tag.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        DeviceListAdapter(LayoutInflater mInflater) {
            this.mInflater = mInflater;
        }

        @Override
        public int getCount() {
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return searchResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which matches how the click listeners index searchResults.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            SearchLAN_Result result = (SearchLAN_Result) getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_dev_result, null);
                holder = new ViewHolder();
                holder.mDid = convertView.findViewById(R.id.did);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mDid.setText(result.getDevId());
            return convertView;
        }

        public final class ViewHolder {
            public TextView mDid;
        }
    }
}
