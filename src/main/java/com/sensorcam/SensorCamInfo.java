package com.sensorcam;

/** What a web login answered: the account's user name and the result code (0 = signed in). */
public class SensorCamInfo {
    private final String userName;
    private final int result;

    public SensorCamInfo(String userName, int result) {
        this.userName = userName;
        this.result = result;
    }

    public String getUserName() {
        return userName;
    }

    public int getResult() {
        return result;
    }

    public boolean isSuccess() {
        return result == 0;
    }
}
