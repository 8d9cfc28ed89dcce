/*
 * Holds app-wide state as a single global instance, set in onCreate and read through getInstance
 * and getDecoderType. Settings are stored as strings in the "omg_preference" file: on/off switches
 * go through setPref and are read back with isPrefOn, and onCreate seeds defaults only for
 * switches never written. Camera unique ids occupy numbered slots "qvi0", "qvi1" and so on in
 * "quard_view_mapping"; they are written encoded with Base64v2 and found by scanning slots up to a
 * caller-given count. A phone unique id is saved once, from the device id or the wifi MAC, and a
 * wifi receiver retries when neither is available.
 */
package com.velvalia.app02hd;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.jsw.utility.NotificationUtils;

import core.device.CameraDevice;
import core.util.codec.Base64v2;

public class MainApplication extends MultiDexApplication {
    /// Global instance, set in onCreate()
    private static MainApplication instance;
    /// Enables verbose debug logging
    private boolean debugLogging = false;
    /// For LogCat's tag
    private String logTag = MainApplication.class.getSimpleName();

    /**
     * Installs MultiDex support.
     * @param base
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext, since MultiDex needs the attached base context.
        MultiDex.install(this);
    }

    /**
     * Unlike setPref, only a null key is rejected; commit() writes synchronously and its result is
     * returned.
     */
    private boolean setIntPref(String key, int value) {
        if (key == null) return false;
        SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
        return shared.edit().putInt(key, value).commit();
    }

    public boolean setPreviousVersionCode(int versionCode) {
        /*
         * set new version Code
         * */
        return setIntPref("previous_version_code", versionCode);
    }

    public int getPreviousVersionCode() {
        // Returns -1 when no version code has been stored, e.g. on a first install.
        return getIntPref("previous_version_code");
    }

    /**
     * Counts non-empty slots 0 to nSlots-1; e.g. with slots 0 and 2 filled and nSlots = 4 the
     * result is 2, and nSlots <= 0 gives 0.
     */
    public int countMappings(int nSlots) {
        // seek mapping one by one
        int i=0, n=0;
        while(i < nSlots) {
            // get mapping
            if (getMappingValue(i) != null) n++;
            i++;
        }
        return n;
    }

    public boolean setHwDecodeEnabled(boolean enabled) {
        // the default of hardware decode will uses Build.VERSION.SDK_INT > 16
        return setPrefBool("key_liveview_hw_decode_switch", enabled);
    }

    /**
     * Reads false when the key was never written, but onCreate seeds it on first start.
     */
    public boolean isHwDecodeEnabled() {
        // the default of hardware decode will uses Build.VERSION.SDK_INT > 16
        return isPrefOn("key_liveview_hw_decode_switch");
    }

    public boolean setBiometric(boolean enabled) {
        return setPrefBool("key_biometric_switch", enabled);
    }

    public boolean isBiometricOn() {
        return isPrefOn("key_biometric_switch");
    }

    /**
     * Writes the same "value_on"/"value_off" strings as setPrefBool, so isGdprAgreed can read it
     * with isPrefOn.
     */
    public boolean setGdprAgreed(boolean value) {
        String strValue = (value) ? ("value_on") : ("value_off");
        return setPref("key_agree_gdpr_announcement", strValue);
    }

    public boolean isGdprAgreed() {
        return isPrefOn("key_agree_gdpr_announcement");
    }

    public boolean setGcmNotification(boolean enabled) {
        return setPrefBool("key_gcm_notification_switch", enabled);
    }

    public boolean isGcmNotificationOn() {
        return isPrefOn("key_gcm_notification_switch");
    }

    /**
     * Returns -1 for a missing key, so callers cannot tell a stored -1 from no value.
     */
    private int getIntPref(String key) {
        SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
        return shared.getInt(key, -1);
    }

    private String getPref(String key) {
        // A missing key reads as null; onCreate and ensureUniqueId use that null to detect keys
        // never written.
        SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
        return shared.getString(key, null);
    }

    private boolean setPrefBool(String key, boolean isOn) {
        return setPref(key, (isOn) ? ("value_on") : ("value_off"));
    }

    /**
     * Returns false without writing for a null or empty key or value and for the two unique-id
     * keys; otherwise it returns the result of the synchronous commit(). ret starts true, so !ret
     * is false.
     */
    private boolean setPref(String key, String value) {
        boolean ret = true;
        if (key == null
                || value == null
                || key.length() == 0
                || value.length() == 0)
        {
            Log.w(logTag, "setPreference(): Empty field of key or value!");
            return ! ret;
        }
        // the unique id may only be written by saveUniqueId()
        if (key.equals("key_unique_id") || key.equals("key_unique_id_type")) {
            Log.w(logTag, "setPreference("+key+") is not support!");
            return ! ret;
        }
        SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
        if (shared.edit().putString(key, value).commit()) {
            if (debugLogging) Log.d(logTag, "setPreference("+key+")="+value+" successfully!");
            ret = true;
        } else {
            if (debugLogging) Log.d(logTag, "setPreference("+key+")="+value+" abortively!");
            ret = false;
        }
        return ret;
    }

    /**
     * Only the exact string "value_on" reads as on; a missing key or any other value reads as off.
     */
    private boolean isPrefOn(String key) {
        String strValue = getPref(key);
        if (strValue != null)
                return strValue.equals("value_on");
        return false;
    }

    /**
     * Uses the static instance, so it works only after onCreate has set it. From SDK 29 it returns
     * ANDROID_ID. Below that it needs READ_PHONE_STATE on SDK 23 and up, else it returns an empty
     * string. It then prefers getImei on SDK 26 and up, otherwise getDeviceId, and falls back to
     * ANDROID_ID when the telephony id is null.
     */
    public String getPhoneDeviceId() {
        String r_value = "";

        if (Build.VERSION.SDK_INT >= 29) {

            ContentResolver cr = instance.getContentResolver();

            r_value = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        } else {

            TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                if (PackageManager.PERMISSION_GRANTED != instance.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
                    return r_value;
                }
            }
            if (telephonyManager.getDeviceId() != null) {
                if (Build.VERSION.SDK_INT >= 26) {
                    r_value = telephonyManager.getImei();
                } else {
                    r_value = telephonyManager.getDeviceId();
                }
            } else {
                // no telephony id, fall back to ANDROID_ID
                ContentResolver cr = instance.getContentResolver();

                r_value = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
            }
        }

        // The id is logged under the "deviceId" tag on every call.
        Log.d("deviceId", "" + r_value);
        return r_value;
    }

    /**
     * Saved by {@link #ensureUniqueId()}.
     * @return
     */
    public String getUniqueId() {
        // Null until saveUniqueId has stored an id.
        return getPref("key_unique_id");
    }

    public boolean isHwDecodeSwitchOn() {
        // Reads the same key as isHwDecodeEnabled.
        return isPrefOn("key_liveview_hw_decode_switch");
    }

    /**
     * instance is set before anything else so that getInstance() and getPhoneDeviceId() work from here
     * on. Defaults are seeded only for keys never written, so user choices survive restarts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // use it globally
        instance = this;

        // Notification status is logged only on SDK versions above 19.
        if (Build.VERSION.SDK_INT > 19 ) {
            Log.i(logTag, "Notification status:" + NotificationUtils.getNotificationStatus(this));
        }
        if (debugLogging) Log.d(logTag, "onCreate(): ");

        // The lifecycle logger is registered only when debug logging is on, and each of its
        // callbacks checks debugLogging again.
        if (debugLogging) {
            Application.ActivityLifecycleCallbacks activityLifecycleLogger
                    = new ActivityLifecycleLogger();
            registerActivityLifecycleCallbacks(activityLifecycleLogger);
        }

        /// set the value of Preference::KEY_FUNC_GCM_NOTIFICATION_SWITCH to default
        if (getPref("key_gcm_notification_switch") == null) {
            // This writes "value_on", so the null check above fails on every later start and a
            // user's later choice is kept.
            setGcmNotification(true);
            if (debugLogging) {
                Log.d(logTag,
                        "onCreate(): KEY_FUNC_GCM_NOTIFICATION_SWITCH="
                                + getPref("key_gcm_notification_switch"));
            }
        }

        /// hardware decode is on by default for SDK_INT > 16
        if (getPref("key_liveview_hw_decode_switch") == null) {
            if (Build.VERSION.SDK_INT > 16) {
                setHwDecodeEnabled(true);
            } else {
                setHwDecodeEnabled(false);
            }
            if (debugLogging) {
                Log.d(logTag,
                        "onCreate(): KEY_FUNC_LIVEVIEW_HW_DECODE_SWITCH="
                                + getPref("key_liveview_hw_decode_switch"));
            }
        }

    }

    /**
     * @param uniqueId
     * @return -1 if it was not found
     */
    public int indexOfMapping(String uniqueId, int nSlots) {
        // uniqueId must be non-null, and empty slots read as null, so they never match. The lowest
        // matching slot wins: e.g. "A" stored in slots 1 and 3 gives 1.
        int i=0;
        while(i < nSlots) {
            // get mapping
            String mapping = getMappingValue(i);
            if (uniqueId.equals(mapping)) return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the lowest empty slot, or -1 when all nSlots slots are filled or nSlots <= 0.
     */
    public int findFreeSlot(int nSlots) {
        // seek mapping one by one
        int i=0;
        while(i < nSlots) {
            // get mapping
            String mapping = getMappingValue(i);
            if (mapping == null) return i;
            i++;
        }
        return -1;
    }

    public String getMappingValue(int index) {
        // Keys are "qvi" plus the decimal index, e.g. slot 2 is "qvi2".
        String mapping = getSharedPreferences("quard_view_mapping", Context.MODE_PRIVATE).
                getString("qvi"+index, null);
        if (mapping != null) {
            // Values that CameraDevice.isPlainUid accepts are returned as stored and others are
            // decoded with Base64v2, so both plain and encoded entries can be read.
            if (!CameraDevice.isPlainUid(mapping)) {
                // the stored value is encoded
                mapping = Base64v2.decode(mapping);
            }
        }
        return mapping;
    }

    private int storeMapping(String mapping, int nSlots) {
        // find a slot to store the mapping
        int index = findFreeSlot(nSlots);
        if (index > -1) {
            // Always stored encoded; getMappingValue decodes it on read.
            String value = Base64v2.encode(mapping);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following findFreeSlot already sees this slot as taken.
            getSharedPreferences("quard_view_mapping", Context.MODE_PRIVATE)
                    .edit()
                    .putString("qvi"+index, value)
                    .apply();
        }
        return index;
    }

    /**
     * @param mapping
     * @param nSlots
     * @return the index of UniqueId
     */
    public int getOrStoreMapping(String mapping, int nSlots) {
        // removeMappingFor returns the index of the slot that held mapping and has now been
        // cleared, or -1 when no slot held it.
        int index = removeMappingFor(mapping, nSlots);
        if (index < 0) {
            // Reached only when no slot held mapping; returns -1 if no slot is free.
            index = storeMapping(mapping, nSlots);
        }
        return index;
    }

    public int removeMappingFor(String mapping, int nSlots) {
        // remove mapping
        return clearMappingSlot(indexOfMapping(mapping, nSlots));
    }

    /**
     * Putting null for a key removes it, so the slot then reads as null and findFreeSlot treats it
     * as free. An index of -1 from indexOfMapping writes nothing and is passed back.
     */
    private int clearMappingSlot(int index) {
        if (index > -1) {
            getSharedPreferences("quard_view_mapping", Context.MODE_PRIVATE)
                    .edit()
                    .putString("qvi" + index, null)
                    .apply();
            return index;
        }
        return -1;
    }

    /**
     * Stores the device id, or else the wifi MAC address, as the unique id.
     */
    private boolean saveUniqueId()
    {
        boolean r_value = false;
        // Starts from getPhoneDeviceId, which the block below may replace.
        String imei = getPhoneDeviceId();
        try
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // On SDK above 29 the id is replaced by the ANDROID_ID setting; below that, the
            // telephony device id replaces it when non-null. Any exception, such as a missing
            // phone permission, is caught and leaves the earlier value.
            if (Build.VERSION.SDK_INT > 29) {
                imei = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else if (tm.getDeviceId() != null) {
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                imei = tm.getDeviceId();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String mac = null;
        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        // The wifi MAC is used only as a fallback when no device id was found.
        if (wifiManager != null
                && wifiManager.getConnectionInfo() != null)
        {
            mac = wifiManager.getConnectionInfo().getMacAddress();
        }

        if (debugLogging) {
            Log.d(logTag, "saveUniqueID(): IMEI="+imei);
            Log.d(logTag, "saveUniqueID(): MAC="+mac);
        }

        // An empty or null device id falls through to the MAC. The id and its type are written in
        // one commit, and ensureUniqueId and the wifi receiver treat the presence of the type key
        // as the id being saved.
        if (!TextUtils.isEmpty(imei))
        {
            r_value = true;
            SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
            shared.edit().putString("key_unique_id", imei).putString("key_unique_id_type", "value_imei").commit();
        }
        else if (mac != null)
        {
            r_value = true;
            SharedPreferences shared = getSharedPreferences("omg_preference", Context.MODE_PRIVATE);
            shared.edit().putString("key_unique_id", mac).putString("key_unique_id_type", "value_mac").commit();
        }
        else
        {
            Log.w(logTag, "saveUniqueID(): Not availible!");
        }

        return r_value;
    }

    /**
     * Saves the unique id if none is stored yet; if that fails, retries
     * once wifi is enabled.
     */
    public void ensureUniqueId() {
        // The type key, not the id, marks whether an id was saved, because saveUniqueId writes
        // both together and setPref refuses both keys.
        if (getPref("key_unique_id_type") == null) {
            boolean isIdSaved = saveUniqueId();

            if (debugLogging) {
                Log.d(logTag, "onCreate(): KEY_UNIQUE_ID="
                        + getPref("key_unique_id"));
                Log.d(logTag, "onCreate(): KEY_UNIQUE_ID_TYPE="
                        + getPref("key_unique_id_type"));
            }

            // When neither id was available, a receiver retries once a wifi state change reports
            // wifi enabled.
            if (!isIdSaved) {
                IntentFilter intentFilter = new IntentFilter(
                        WifiManager.WIFI_STATE_CHANGED_ACTION);
                WifiStateReceiver receiver = new WifiStateReceiver();
                registerReceiver(receiver, intentFilter);
            }

        }
    }

    /**
     * Listens for wifi state changes and saves the unique id once wifi is enabled.
     */
    private class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as WIFI_STATE_UNKNOWN, which does nothing.
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);
            if (debugLogging) {
                Log.i(logTag, "onReceive(): wifiState=" + wifiState);
            }
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    // Rechecked because the id may have been saved since the receiver was
                    // registered; only a missing type triggers another save.
                    if (getPref("key_unique_id_type") == null) {
                        saveUniqueId();
                    }
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    // Do nothing
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    // Do nothing
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    // Do nothing
                    break;
                default:
                    // do nothing
                    break;
            }

        }

    }

    /**
     * Logs activity lifecycle events when debug logging is on.
     */
    private class ActivityLifecycleLogger implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (debugLogging) Log.d(logTag, "onActivityCreated(): "+activity.getClass().getSimpleName()+", bundle="+bundle);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (debugLogging) Log.d(logTag, "onActivityDestroyed(): "+activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (debugLogging) Log.d(logTag, "onActivityPaused(): "+activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (debugLogging) Log.d(logTag, "onActivityResumed(): "+activity.getClass().getSimpleName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            if (debugLogging) Log.d(logTag, "onActivitySaveInstanceState(): "+activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (debugLogging) Log.d(logTag, "onActivityStarted(): "+activity.getClass().getSimpleName());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (debugLogging) Log.d(logTag, "onActivityStopped(): "+activity.getClass().getSimpleName());
        }

    }

    /**
     * Null until onCreate has run.
     */
    public static MainApplication getInstance() {
        return instance;
    }


    /** The start-up steps ActivityMain runs once it is created: the unique id. */
    public void initialize() {
        // ensureUniqueId does nothing once the unique id type is stored, so repeated calls do not
        // save again.
        ensureUniqueId();
    }

    /**
     * The push token this installation registers with. It stands in for the push service's token
     * (no push service here): made once and kept in "omg_preference".
     */
    public String getPushToken() {
        // Made once: a random UUID is generated on the first call and committed, and later calls
        // return the same stored value until the preferences are cleared.
        String token = getPref("key_push_token");
        if (token == null) {
            token = java.util.UUID.randomUUID().toString();
            getSharedPreferences("omg_preference", Context.MODE_PRIVATE).edit()
                    .putString("key_push_token", token).commit();
        }
        return token;
    }

    /** The decoder live view uses: hardware while the hardware-decode switch is on. */
    public static int getDecoderType() {
        // Falls back to software decoding when the application instance is not yet set or the
        // switch is off.
        return instance != null && instance.isHwDecodeEnabled() ? CameraDevice.DECODER_HARDWARE : CameraDevice.DECODER_SOFTWARE;
    }
}
