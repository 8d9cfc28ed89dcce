/*
 * Keeps each switch as a boolean in a private SharedPreferences file, under "flag_" plus the flag
 * number (for example "flag_106") or a named key. The static getters read through the application
 * instance, so other code can ask without a Context. Only FLAG_MESSAGE_ENABLE defaults to true.
 * Every toggle is written at once and also updates the activity result, so the caller learns
 * whether to reload the cameras or only redraw.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.atomslabs.sighthd.R;

/**
 * Common settings (reached from the About dialog): the P2P message flags and what the screens
 * show about a connection. The flags are stored and read back by the static getters. Result 100
 * asks the main screen to reload its cameras (a connection flag changed), 101 to redraw the list
 * (a display setting changed).
 */
public class CommonSettingsActivity extends Activity {

    /** Flag: the cameras' P2P messages are enabled. */
    public static final int FLAG_MESSAGE_ENABLE = 106;
    /** Flag: the cameras use G.711 audio. */
    public static final int FLAG_G711_CAMERA = 107;
    /** Flag: a session the camera closes stays open on the app's side. */
    public static final int FLAG_KEEP_SESSION = 108;

    public static final int RESULT_RELOAD_DEVICES = 100;
    public static final int RESULT_REDRAW = 101;

    private static final String PREFS = "common_settings";
    private static final String KEY_FLAG = "flag_";
    private static final String KEY_CONNECTION_TYPE = "connection_type_visible";
    private static final String KEY_DETAILED_INFO = "detailed_info_enabled";

    /**
     * Stays RESULT_CANCELED when nothing is toggled.
     */
    private int result = RESULT_CANCELED;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored value, or defaultValue (also while there is no application). */
    private static boolean read(String key, boolean defaultValue) {
        MainApplication app = MainApplication.getInstance();
        // Without an application instance the default is returned instead of reading preferences.
        return app == null ? defaultValue : prefs(app).getBoolean(key, defaultValue);
    }

    private static boolean defaultFlag(int flag) {
        return flag == FLAG_MESSAGE_ENABLE;
    }

    public static boolean getFlag(int flag) {
        return read(KEY_FLAG + flag, defaultFlag(flag));
    }

    public static boolean isConnectionTypeVisible() {
        return read(KEY_CONNECTION_TYPE, false);
    }

    public static boolean isDetailedInfoEnabled() {
        return read(KEY_DETAILED_INFO, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_settings);

        bindFlag(R.id.commonSettingMsgEnable, FLAG_MESSAGE_ENABLE);
        bindFlag(R.id.commonSettingG711, FLAG_G711_CAMERA);
        bindFlag(R.id.commonSettingKeepSession, FLAG_KEEP_SESSION);
        bind(R.id.commonSettingConnectionType, KEY_CONNECTION_TYPE, false, RESULT_REDRAW);
        bind(R.id.commonSettingDetailedInfo, KEY_DETAILED_INFO, false, RESULT_REDRAW);

        findViewById(R.id.commonSettingBack).setOnClickListener(v -> finish());
    }

    private void bindFlag(int switchId, int flag) {
        bind(switchId, KEY_FLAG + flag, defaultFlag(flag), RESULT_RELOAD_DEVICES);
    }

    private void bind(int switchId, final String key, boolean defaultValue, final int changeResult) {
        Switch sw = findViewById(switchId);
        // The switch starts from the same default the getters use, so the screen and the getters
        // agree on keys never written.
        sw.setChecked(prefs(this).getBoolean(key, defaultValue));
        sw.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            // apply updates the in-memory preferences at once, so the getters see the new value
            // before it reaches disk.
            prefs(this).edit().putBoolean(key, checked).apply();
            // a reload also redraws, so it wins over a redraw
            if (result != RESULT_RELOAD_DEVICES)
                result = changeResult;
            // Set again on every toggle; toggling a switch back does not undo it, so a flag
            // switched on and off again still returns 100.
            setResult(result);
        });
    }
}
