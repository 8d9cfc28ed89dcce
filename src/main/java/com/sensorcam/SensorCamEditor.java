/*
 * Holds the camera fields in memory. They are loaded once from SensorCamStore's preferences at
 * construction and written back only by SensorCamStore.save. login runs the web sign-in on a new
 * thread, keeps the returned token as the session and stores the account. logout, checkBinding and
 * bind use that session and run on the caller's thread. session and callback are volatile because
 * the login thread and the UI thread both touch them.
 */
package com.sensorcam;

import android.content.Context;
import android.content.SharedPreferences;

import standin.WebLoginService;

/**
 * Edits the sensor camera being set up and signs in to the cloud-storage account. login runs on
 * a worker thread and reports through the callback; a successful login is stored as the account.
 */
public class SensorCamEditor {
    final Context context;

    private String name = "";
    private String did = "";
    private String password = "";
    private String ssid = "";

    /**
     * Null means signed out. The session lives only in memory, so a new editor or process starts
     * signed out even when an account is stored.
     */
    private volatile String session;
    private volatile SensorCamCallback callback;

    SensorCamEditor(Context context) {
        this.context = context;
        SharedPreferences prefs = SensorCamStore.prefs(context);
        name = prefs.getString(SensorCamStore.KEY_CAMERA_NAME, "");
        did = prefs.getString(SensorCamStore.KEY_CAMERA_DID, "");
        password = prefs.getString(SensorCamStore.KEY_CAMERA_PASSWORD, "");
        ssid = prefs.getString(SensorCamStore.KEY_CAMERA_SSID, "");
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getName() {
        return name;
    }

    public String getDid() {
        return did;
    }

    public String getPassword() {
        return password;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isLoggedIn() {
        return session != null;
    }

    public void setCallback(SensorCamCallback callback) {
        this.callback = callback;
    }

    /** Signs in on a worker thread; the callback hears the result. */
    public void login(final String user, final String pwd) {
        new Thread(() -> {
            // One-element array through which the service hands back its error code alongside the
            // token.
            int[] error = new int[1];
            String token = WebLoginService.getInstance().login(user, pwd, error);
            SensorCamInfo info = new SensorCamInfo(user, error[0]);
            // The callback is read once, after the service answers, so one set later only hears
            // the next login.
            SensorCamCallback cb = callback;
            if (token == null) {
                if (cb != null)
                    cb.onLoginFailed(info);
                return;
            }
            // The session is set before the account is stored and the callbacks fire, so
            // onLoginSuccess can already call bind.
            session = token;
            SensorCamStore.prefs(context).edit()
                    .putString(SensorCamStore.KEY_USER_NAME, user)
                    .putString(SensorCamStore.KEY_USER_PASSWORD, pwd)
                    .apply();
            if (cb != null) {
                cb.onLoginInfo(info);
                cb.onLoginSuccess();
            }
        }, "SensorCamLogin").start();
    }

    /** Signs out and forgets the stored account. */
    public void logout() {
        // The token is cleared before the remote logout, so other threads see the signed-out state
        // at once; the stored account is removed even when there was no session.
        String token = session;
        session = null;
        if (token != null)
            WebLoginService.getInstance().logout(token);
        SensorCamStore.prefs(context).edit()
                .remove(SensorCamStore.KEY_USER_NAME)
                .remove(SensorCamStore.KEY_USER_PASSWORD)
                .apply();
        SensorCamCallback cb = callback;
        if (cb != null)
            cb.onLogout();
    }

    /** -1 when the camera is not bound to the signed-in account, its place (>= 0) when it is. */
    public int checkBinding(String did) {
        // A local copy, so a concurrent logout between the null check and the call cannot pass
        // null.
        String token = session;
        if (token == null)
            return WebLoginService.ERROR_NOT_LOGGED_IN;
        return WebLoginService.getInstance().checkBinding(token, did);
    }

    /** Binds the camera to the signed-in account; its place (>= 0), or a negative error. */
    public int bind(String did) {
        String token = session;
        if (token == null)
            return WebLoginService.ERROR_NOT_LOGGED_IN;
        return WebLoginService.getInstance().bind(token, did);
    }
}
