/*
 * Immutable pair that SensorCamEditor.login builds from the user name and the service's error
 * code.
 */
package com.sensorcam;

/** What a web login answered: the account's user name and the result code (0 = signed in). */
public class SensorCamInfo {
    final String userName;
    final int result;

    public SensorCamInfo(String userName, int result) {
        this.userName = userName;
        this.result = result;
    }
}
