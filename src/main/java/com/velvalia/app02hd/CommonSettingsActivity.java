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

    private int result = RESULT_CANCELED;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        MainApplication app = MainApplication.getInstance();
        return app == null ? null : prefs(app);
    }

    private static boolean defaultFlag(int flag) {
        return flag == FLAG_MESSAGE_ENABLE;
    }

    public static boolean getFlag(int flag) {
        SharedPreferences p = prefs();
        return p == null ? defaultFlag(flag) : p.getBoolean(KEY_FLAG + flag, defaultFlag(flag));
    }

    public static boolean isConnectionTypeVisible() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean(KEY_CONNECTION_TYPE, false);
    }

    public static boolean isDetailedInfoEnabled() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean(KEY_DETAILED_INFO, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_settings);

        SharedPreferences p = prefs(this);
        bind(R.id.commonSettingMsgEnable, KEY_FLAG + FLAG_MESSAGE_ENABLE,
                p.getBoolean(KEY_FLAG + FLAG_MESSAGE_ENABLE, defaultFlag(FLAG_MESSAGE_ENABLE)), RESULT_RELOAD_DEVICES);
        bind(R.id.commonSettingG711, KEY_FLAG + FLAG_G711_CAMERA,
                p.getBoolean(KEY_FLAG + FLAG_G711_CAMERA, defaultFlag(FLAG_G711_CAMERA)), RESULT_RELOAD_DEVICES);
        bind(R.id.commonSettingKeepSession, KEY_FLAG + FLAG_KEEP_SESSION,
                p.getBoolean(KEY_FLAG + FLAG_KEEP_SESSION, defaultFlag(FLAG_KEEP_SESSION)), RESULT_RELOAD_DEVICES);
        bind(R.id.commonSettingConnectionType, KEY_CONNECTION_TYPE,
                p.getBoolean(KEY_CONNECTION_TYPE, false), RESULT_REDRAW);
        bind(R.id.commonSettingDetailedInfo, KEY_DETAILED_INFO,
                p.getBoolean(KEY_DETAILED_INFO, false), RESULT_REDRAW);

        findViewById(R.id.commonSettingBack).setOnClickListener(v -> finish());
    }

    private void bind(int switchId, final String key, boolean value, final int changeResult) {
        Switch sw = findViewById(switchId);
        sw.setChecked(value);
        sw.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            prefs(this).edit().putBoolean(key, checked).apply();
            // a reload also redraws, so it wins over a redraw
            if (result != RESULT_RELOAD_DEVICES)
                result = changeResult;
            setResult(result);
        });
    }
}
