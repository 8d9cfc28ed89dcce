/*
 * All values live in one private SharedPreferences file. edit hands out a single shared
 * SensorCamEditor tied to the application context, and save copies its camera fields into the
 * file. The account keys are written only by the editor's login and logout.
 */
package com.sensorcam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored cloud-storage account (user name, password) and the sensor camera being set up
 * (name, DID, password, soft-AP SSID). One editor holds the values being changed; save writes them.
 */
public class SensorCamStore {
    static final String PREFS = "sensorcam_store";
    static final String KEY_USER_NAME = "user_name";
    static final String KEY_USER_PASSWORD = "user_password";
    static final String KEY_CAMERA_NAME = "camera_name";
    static final String KEY_CAMERA_DID = "camera_did";
    static final String KEY_CAMERA_PASSWORD = "camera_password";
    static final String KEY_CAMERA_SSID = "camera_ssid";

    private static SensorCamEditor editor;

    /**
     * Synchronized so that concurrent first calls share one editor.
     */
    public static synchronized SensorCamEditor edit(Context context) {
        // Comparing against the application context, not the caller's, keeps one editor across
        // activities. A new editor, re-read from storage and signed out, is made only when that
        // context differs.
        if (editor == null || editor.context != context.getApplicationContext()) {
            editor = new SensorCamEditor(context.getApplicationContext());
        }
        return editor;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_USER_PASSWORD, "");
    }

    /** Writes the editor's camera values (login and logout write the account themselves). */
    public static void save(Context context) {
        SensorCamEditor camera = edit(context);
        SharedPreferences.Editor out = prefs(context).edit();
        out.putString(KEY_CAMERA_NAME, camera.getName());
        out.putString(KEY_CAMERA_DID, camera.getDid());
        out.putString(KEY_CAMERA_PASSWORD, camera.getPassword());
        out.putString(KEY_CAMERA_SSID, camera.getSsid());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        out.apply();
    }
}
