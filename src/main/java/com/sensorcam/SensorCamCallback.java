/*
 * SensorCamEditor's listener: login gives either onLoginFailed or onLoginInfo then onLoginSuccess;
 * logout gives onLogout.
 */
package com.sensorcam;

/** Results of the storage account's web login, delivered on a worker thread. */
public interface SensorCamCallback {
    void onLogout();

    void onLoginFailed(SensorCamInfo info);

    void onLoginInfo(SensorCamInfo info);

    void onLoginSuccess();
}
