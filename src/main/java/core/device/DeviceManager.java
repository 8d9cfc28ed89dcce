/*
 * Holds the app-wide list of CameraDevice objects and reconciles it with DeviceDb without
 * replacing live objects, so open connections survive reloads. Static lookups read the current
 * singleton without locking and return null or an empty list when there is none. Instance methods
 * connect, reconnect, pause, remove and reorder cameras, writing deletions and order back through
 * DeviceDb. A few fields carry UI state between screens: the pending DID from a notification,
 * whether live view is open, and the current camera. Cameras loaded before init get a null handler
 * until init runs; init then sets its handler on every listed camera.
 */
package core.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.atomslabs.sighthd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The saved cameras, as one list of CameraDevices in the order DeviceDb holds them, and what is
 * done to all of them. One manager per application (getInstance). The list is changed on the main
 * thread only; ActivityMain reorders it in place and then calls saveOrder.
 *
 * <p>Every camera in the list posts its messages to the Handler given to {@link #init}: what =
 * status code or IOCTRL response type, obj = the camera, arg1 = seconds left for 5008, bundle
 * key "data" = payload bytes.
 */
public class DeviceManager {
    private static final String TAG = "DeviceManager";

    private static DeviceManager instance;
    /** The DID live view should open next (from a notification), or null. */
    private static volatile String pendingDid;

    private final Context context;
    private final List<CameraDevice> devices = new ArrayList<>();
    private Handler handler;
    private boolean liveViewStarted;
    private CameraDevice currentDevice;
    /** 1 asks ActivityMain to finish when live view returns; live view sets it. */
    private int exitFlag;

    private DeviceManager(Context context) {
        this.context = context;
    }

    public static synchronized DeviceManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A different application context replaces the singleton; the old manager disconnects its
        // cameras first, so their connections do not outlive it.
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.closeAll();
            }
            instance = new DeviceManager(app);
        }
        return instance;
    }

    /**
     * Keeps the handler for the cameras' messages and initialises the P2P layer with "host:port"
     * unless it already runs with that string. Returns the SDK's result (0 = ready).
     */
    public int init(Handler handler, String p2pInitString) {
        this.handler = handler;
        // Cameras already listed are switched to the new handler too, so their messages reach only
        // the latest receiver.
        for (CameraDevice device : devices) {
            device.handler = handler;
        }
        return CameraDevice.initOnce(p2pInitString);
    }

    /** A network connection is up. */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Makes the list what DeviceDb holds, in its order. Cameras already listed stay the same
     * objects (with their connections); cameras no longer saved are disconnected and dropped.
     * Connects nothing. Returns the number of cameras.
     */
    public int loadDevices(Context context) {
        List<CameraDevice> saved = DeviceDb.getInstance(context).readDevices();
        List<CameraDevice> list = new ArrayList<>();
        for (CameraDevice row : saved) {
            // Matching is by row id, not DID, so an object survives an edit of its DID and just
            // gets the saved values copied in.
            CameraDevice device = getDeviceByDbIdInList(row.getDbId());
            if (device == null) {
                device = row;
                device.handler = handler;
            } else {
                device.setName(row.getName());
                device.setDid(row.getDid());
                if (!device.getPassword().equals(row.getPassword())) {
                    device.setPassword(row.getPassword());
                }
            }
            list.add(device);
        }
        for (CameraDevice old : devices) {
            // list.contains uses CameraDevice.equals; listed objects that were not reused are
            // disconnected before the list is replaced.
            if (!list.contains(old)) {
                old.disconnect();
            }
        }
        // Cleared and refilled in place, so the List already handed out by getDevices and
        // getQuadDevices shows the new contents.
        devices.clear();
        devices.addAll(list);
        return devices.size();
    }

    /**
     * Reloads the list from DeviceDb (loadDevices) and connects every camera that is not
     * connecting or connected; with reconnect, every camera connects anew.
     */
    public void refreshDevices(boolean reconnect) {
        loadDevices(context);
        for (CameraDevice device : devices) {
            if (reconnect) {
                device.reconnect(false);
            } else {
                // 0 means no countdown before connecting, as in connectDevice.
                device.connect(0);
            }
        }
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public boolean isEmpty() {
        return devices.isEmpty();
    }

    /** The list itself (changed in place, e.g. reordered). */
    public List<CameraDevice> getDevices() {
        return devices;
    }

    /** The camera at this list position, or null. */
    public static CameraDevice getDevice(int index) {
        DeviceManager m = instance;
        // The static instance is read once into m, so a singleton swap in getInstance cannot
        // change it between the bounds check and the get.
        if (m == null || index < 0 || index >= m.devices.size()) {
            return null;
        }
        return m.devices.get(index);
    }

    /** The listed camera with this DID (case ignored), or null. */
    public static CameraDevice getDeviceById(String did) {
        DeviceManager m = instance;
        if (m == null || did == null) {
            return null;
        }
        for (CameraDevice device : m.devices) {
            // A camera whose DID is null never matches, since equalsIgnoreCase returns false for
            // null.
            if (did.equalsIgnoreCase(device.getDid())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The camera saved in row dbId, or null. A row saved since the last load (e.g. by the wizard)
     * is loaded into the list first.
     */
    public CameraDevice getDeviceByDbId(long dbId) {
        CameraDevice device = getDeviceByDbIdInList(dbId);
        if (device == null) {
            // Only a miss rereads the table, so looking up an id that is not saved reloads the
            // list on every call.
            loadDevices(context);
            device = getDeviceByDbIdInList(dbId);
        }
        return device;
    }

    private CameraDevice getDeviceByDbIdInList(long dbId) {
        for (CameraDevice device : devices) {
            if (device.getDbId() == dbId) {
                return device;
            }
        }
        return null;
    }

    public boolean containsDid(String did) {
        return getDeviceById(did) != null;
    }

    /** The list the quad view picks from: one slot per listed camera. */
    public static List<CameraDevice> getQuadDevices() {
        DeviceManager m = instance;
        // The live list is returned, so later loads show through it.
        return m == null ? Collections.<CameraDevice>emptyList() : m.devices;
    }

    /** The camera's list position as decimal text ("-1" when not listed), for the quad pages. */
    public static String getQuadKey(String did) {
        CameraDevice device = getDeviceById(did);
        DeviceManager m = instance;
        return String.valueOf(device == null ? -1 : m.devices.indexOf(device));
    }

    /** The DID passes the filter: the filter is empty, or the DID starts with one of its entries. */
    public static boolean matchesAny(String did, String[] filter) {
        // A null or empty filter accepts every DID, even a null one.
        return filter == null || filter.length == 0 || isInList(did, filter);
    }

    /** The DID starts with one of the list's (non-empty) entries, case ignored. */
    public static boolean isInList(String did, String[] list) {
        if (did == null || list == null) {
            return false;
        }
        // Both sides are upper-cased for a case-blind prefix test. Example: "abcd-123" with
        // entries {"", "ABC"} skips the empty entry and matches "ABC".
        String upper = did.toUpperCase();
        for (String entry : list) {
            if (entry != null && !entry.isEmpty() && upper.startsWith(entry.toUpperCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The camera can be armed and disarmed: its model name passes the filter (matchesAny) and is
     * not in the exceptions (isInList).
     */
    public static boolean isArmSupported(CameraDevice device, String[] filter, String[] exceptions) {
        String model = device.getInfo().getModelName();
        // Example: model "XY10" with filter {"XY"} and exceptions {"XY1"} is rejected, because the
        // exception prefix matches too.
        return matchesAny(model, filter) && !isInList(model, exceptions);
    }

    /** Connects the camera, after waitSeconds of countdown (e.g. while it joins the Wi-Fi). */
    public void connectDevice(CameraDevice device, int waitSeconds) {
        if (device != null) {
            device.connect(waitSeconds);
        }
    }

    /**
     * Reconnects every camera that is neither connecting nor connected, cutting short its retry
     * countdown, but not a remote mode's countdown; with resetAttempts the retry delays start
     * again from the shortest. Returns
     * false, doing nothing, without a network.
     */
    public boolean reconnectAll(boolean resetAttempts, boolean background) {
        // Without a network nothing is touched, not even the attempt counters.
        if (!isNetworkAvailable()) {
            return false;
        }
        for (CameraDevice device : devices) {
            if (resetAttempts) {
                // The reset applies to every camera, also those skipped below as connecting,
                // connected or in remote mode.
                device.resetAttempts();
            }
            int status = device.getConnectStatus();
            if (status != CameraDevice.CONN_CONNECTING && status != CameraDevice.CONN_CONNECTED
                    && !device.isInRemoteMode()) {
                device.reconnect(background);
            }
        }
        return true;
    }

    /** Stops the video streams of all cameras; the connections stay. */
    public void pauseAllDevices() {
        // Iterates over a copy, so a change to the list during stopStream cannot break the loop.
        for (CameraDevice device : new ArrayList<>(devices)) {
            if (device.isStreaming()) {
                device.stopStream();
            }
        }
    }

    /** Disconnects all cameras. */
    public void closeAll() {
        for (CameraDevice device : devices) {
            device.disconnect();
        }
    }

    /**
     * Disconnects the camera and deletes it from the list and from DeviceDb. Unless keepFiles,
     * its folder "storage root/app name/DID" goes too.
     */
    public void removeDevice(String did, boolean keepFiles) {
        CameraDevice device = getDeviceById(did);
        if (device == null) {
            return;
        }
        // Disconnected before it leaves the list, since the list is all that closeAll and
        // pauseAllDevices reach later.
        device.disconnect();
        devices.remove(device);
        DeviceDb.getInstance(context).deleteDevice(device.getDbId());
        if (!keepFiles) {
            // The folder is storage root, then the app_name string, then the DID, with
            // File.separator between the last two.
            deleteTree(new File(CameraDevice.getStorageRoot(),
                    context.getString(R.string.app_name) + File.separator + device.getDid()));
        }
        Log.i(TAG, "removeDevice " + device.deviceLabel + ", files kept: " + keepFiles);
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children are deleted first because a directory must be empty to be deleted; a failure is
        // only logged and the remaining deletes still run.
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }

    /** Saves what the database does not hold yet: the list order, when it changed. */
    public void saveDevices(boolean orderChanged) {
        if (orderChanged) {
            saveOrder();
        }
    }

    /** Saves the list order in DeviceDb. */
    public void saveOrder() {
        // Each camera's list index becomes its sort_order, so the list must already be reordered
        // in place when this is called.
        DeviceDb.getInstance(context).saveOrder(devices);
    }

    /** The camera live view should open next (from a notification). */
    public static void setPendingDevice(String did) {
        pendingDid = did;
    }

    public boolean hasPendingDevice() {
        return pendingDid != null;
    }

    /** Takes the pending DID: it is cleared. */
    public String getPendingDeviceId() {
        String did = pendingDid;
        // Clearing on read makes the pending DID a one-time hand-off: a second call returns null.
        pendingDid = null;
        return did;
    }

    /** Live view is open (the manager is busy with it). */
    public void setLiveViewStarted(boolean started) {
        liveViewStarted = started;
    }

    /** Live view is open: no list previews are started meanwhile. */
    public boolean isBusy() {
        return liveViewStarted;
    }

    /** The camera the live view shows. */
    public void setCurrentDevice(CameraDevice device) {
        currentDevice = device;
    }

    /** Gets a camera ready for live view: connects it unless it is connecting or connected. */
    public void prepareDevice(CameraDevice device) {
        // Same as connectDevice with no wait, except that a null device is not checked here.
        device.connect(0);
    }

    public int getExitFlag() {
        return exitFlag;
    }

    /**
     * Registers the app's push token for the cameras' event notifications. There is no push
     * server to reach here: the registration is only logged.
     */
    public void registerPush(String packageName, String serverUrl, String pstHostKey,
                             String token, boolean encrypt) {
        Log.i(TAG, "registerPush " + packageName + " at " + serverUrl + ", encrypted: " + encrypt);
    }

    /** The common settings' flags (camera messages on, G.711 audio cameras); nothing here uses them. */
    public void setMessageFlags(boolean messagesEnabled, boolean g711Cameras) {
    }

    /** The camera set with setCurrentDevice (the one the single live view shows), or null. */
    public CameraDevice getCurrentDevice() {
        return currentDevice;
    }
}
