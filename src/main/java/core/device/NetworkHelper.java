/*
 * Wraps WifiManager, LocationManager, ConnectivityManager and global settings behind one shared
 * instance built from the application context. A rescan fills a filtered list of camera access
 * points, with duplicate SSIDs dropped, under that list's own lock, and getScanResults hands out
 * copies of it. The connection queries (getSsid, isSsidUnknown, getIpAddress, getNetworkId) all go
 * through getConnectionInfo, so they reflect the network at the moment of the call. Joining,
 * adding and forgetting networks look saved configurations up by quoted or bare SSID. The static
 * settings checks and intents need only a Context, not the instance.
 */
package core.device;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's Wi-Fi as the wizard uses it (through WifiManager): the camera access points found
 * by the last rescan, the network the phone is on, joining and forgetting networks, and the
 * location / mobile-data / poor-network settings that get in the way of a soft-AP setup.
 */
public class NetworkHelper {
    /** The type name of a mobile-data connection (getNetworkTypeName). */
    public static final String MOBILE_NAME = "MOBILE";
    /**
     * What WifiInfo reports in place of the SSID when the app may not see it; it carries no
     * quotes, so getSsid returns it as is and isSsidUnknown compares against it.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Created by the first getInstance call; the Context passed to later calls is ignored.
     */
    private static NetworkHelper instance;

    private final Context context;
    private final WifiManager wifiManager;
    /** The scan results of the last rescan whose SSID has the rescan's prefix. */
    private final List<ScanResult> scanResults = new ArrayList<>();

    public NetworkHelper(Context context) {
        // The application context is kept when there is one, so the shared instance keeps no
        // Activity alive; the fallback covers a context whose getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized so two threads cannot both see null and build two instances.
     */
    public static synchronized NetworkHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkHelper(context);
        }
        return instance;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Starts a new scan and keeps the latest results whose SSID starts with ssidPrefix (one per
     * SSID); returns how many there are.
     */
    public int rescan(String ssidPrefix) {
        // startScan only requests a scan; getScanResults returns whatever results the system holds
        // at the time of the call.
        wifiManager.startScan();
        List<ScanResult> all = wifiManager.getScanResults();
        // The list is rebuilt under its own lock so getScanResults never copies it half filled;
        // indexOf relies on this lock being held.
        synchronized (scanResults) {
            scanResults.clear();
            if (all != null) {
                for (ScanResult result : all) {
                    // Keeps the first result of each SSID, so two access points with the same
                    // prefixed SSID give one entry; an empty prefix matches every SSID, and
                    // ssidPrefix must not be null.
                    if (result.SSID != null && result.SSID.startsWith(ssidPrefix) && indexOf(result.SSID) < 0) {
                        scanResults.add(result);
                    }
                }
            }
            return scanResults.size();
        }
    }

    /** The camera access points of the last rescan. */
    public List<ScanResult> getScanResults() {
        synchronized (scanResults) {
            // A copy, so callers can iterate it while another rescan clears and refills the list.
            return new ArrayList<>(scanResults);
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /** The SSID the phone is on, without quotes ("" when none). */
    public String getSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null) {
            return "";
        }
        // Strips the quotes Android puts around a UTF-8 SSID: "Cam_01" in quotes gives Cam_01; the
        // length check keeps an SSID that is a lone quote character from being cut to an invalid
        // range.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The phone's SSID is hidden from the app (location off or no permission) or there is none. */
    public boolean isSsidUnknown() {
        String ssid = getSsid();
        // Both an empty result (no connection info or a null SSID) and the placeholder count as
        // unknown.
        return ssid.isEmpty() || UNKNOWN_SSID.equals(ssid);
    }

    /** The phone's Wi-Fi address, dotted. */
    public String getIpAddress() {
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >> 24) & 0xFF);
    }

    /** The id of the network the phone is on, to go back to later; -1 when none or when its SSID has one of the prefixes. */
    public int getNetworkId(String[] excludePrefixes) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A negative id means the phone is not on a saved network.
        if (info == null || info.getNetworkId() < 0) {
            return -1;
        }
        String ssid = getSsid();
        // Any matching prefix excludes the network, so the id returned never belongs to an SSID
        // starting with one of them; an empty array excludes nothing, an empty prefix excludes
        // everything.
        for (String prefix : excludePrefixes) {
            if (ssid.startsWith(prefix)) {
                return -1;
            }
        }
        return info.getNetworkId();
    }

    /** Joins the saved network with this id; false for -1 or when refused. */
    public boolean enableNetwork(int networkId) {
        // The && keeps -1 from reaching WifiManager; true asks the system to try connecting at
        // once.
        return networkId >= 0 && wifiManager.enableNetwork(networkId, true);
    }

    /** Joins the saved network with this SSID; false when it is not saved or the join is refused. */
    public boolean connectToSaved(String ssid) {
        WifiConfiguration config = findConfigured(ssid);
        return config != null && wifiManager.enableNetwork(config.networkId, true);
    }

    /** Saves a WPA network and joins it; returns its id, or -1 when it cannot be saved. */
    public int addNetwork(String ssid, String wpaPassword) {
        WifiConfiguration config = new WifiConfiguration();
        // Quoted, as WifiConfiguration expects for a plain-text SSID and passphrase.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + wpaPassword + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // -1 means the system refused the configuration; the join is attempted only for a real id,
        // and its outcome is not reported to the caller.
        int id = wifiManager.addNetwork(config);
        if (id != -1) {
            wifiManager.enableNetwork(id, true);
        }
        return id;
    }

    /** Forgets the saved network with this SSID. */
    public void removeNetwork(String ssid) {
        WifiConfiguration config = findConfigured(ssid);
        if (config != null) {
            wifiManager.removeNetwork(config.networkId);
        }
    }

    /** Location is on (the phone tells an app its SSID only then). */
    public boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // LocationManager.isLocationEnabled exists from Android 9; older releases read the
        // LOCATION_MODE setting, where any mode but off counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm != null && lm.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    /** The type name of the active network ("WIFI", MOBILE_NAME ...), "" without one. */
    public String getNetworkTypeName() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        // Without ConnectivityManager or an active network the answer is "", which matches neither
        // "WIFI" nor MOBILE_NAME.
        return active == null || active.getTypeName() == null ? "" : active.getTypeName();
    }

    /** The phone leaves a Wi-Fi without internet (such as a camera's own) for a better network. */
    public static boolean isPoorNetworkAvoidanceEnabled(Context context) {
        // The setting is read by name; when it is absent the default 0 reads as off.
        return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1;
    }

    public static boolean isMobileDataEnabled(Context context) {
        // A missing mobile_data setting gives 0, read as off.
        return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1;
    }

    /** The settings page holding the automatic network switch (Wi-Fi settings). */
    public static Intent getAutoNetIntent(Context context) {
        // context is not used; the Wi-Fi settings page is returned on every phone.
        return new Intent(Settings.ACTION_WIFI_SETTINGS);
    }

    /** The mobile data settings page. */
    public static Intent getMobileDataIntent(Context context) {
        return new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
    }

    private WifiConfiguration findConfigured(String ssid) {
        // Null when the system gives no list or ssid is null.
        List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
        if (configured == null || ssid == null) {
            return null;
        }
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configured) {
            // Configured SSIDs are normally stored quoted, but a bare match is accepted too: for
            // Cam_01 both the quoted and the bare form match, and the first in the list wins.
            if (quoted.equals(config.SSID) || ssid.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    private int indexOf(String ssid) {
        // Called only from rescan inside the scanResults lock; it takes no lock of its own.
        for (int i = 0; i < scanResults.size(); i++) {
            if (ssid.equals(scanResults.get(i).SSID)) {
                return i;
            }
        }
        return -1;
    }
}
