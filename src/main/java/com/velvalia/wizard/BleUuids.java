/*
 * Holds the UUID strings of the camera's setup service as constants, plus a small name table for
 * logs. describe looks up exact UUIDs first and falls back to the Wi-Fi prefix. Several constants
 * are aliases of one UUID, so a comparison made with either name matches the same characteristic.
 */
package com.velvalia.wizard;

import java.util.HashMap;

/**
 * UUIDs of the camera's Bluetooth setup service and its characteristics, in lower case as
 * UUID.toString() gives them (the callers compare with equals/startsWith), and their names for logs.
 */
public class BleUuids {
    /**
     * Filled once by the static block. The aliases SESSION_KEY_SERVICE and WRITE_CHARACTERISTIC
     * share the keys of SERVICE and PASSWORD, so they need no entries of their own. Lookups are
     * exact and case-sensitive, which is why the constants are lower case.
     */
    private static final HashMap<String, String> names = new HashMap<>();

    /** The setup service. */
    public static final String SERVICE = "0000ff00-0000-1000-8000-00805f9b34fb";
    /** The service that holds the session key characteristic. */
    public static final String SESSION_KEY_SERVICE = SERVICE;
    /** Read: the AES session key, in clear. */
    public static final String SESSION_KEY = "0000ff01-0000-1000-8000-00805f9b34fb";
    /** Read: the camera DID (encrypted packet). Write: the password change (21), the save command (79). */
    public static final String PASSWORD = "0000ff02-0000-1000-8000-00805f9b34fb";
    /** Writes on this characteristic are confirmed with a DATA_WRITED broadcast. */
    public static final String WRITE_CHARACTERISTIC = PASSWORD;
    /** The one characteristic whose client configuration descriptor is written to enable notifications. */
    public static final String NOTIFY_CHARACTERISTIC = "0000ff03-0000-1000-8000-00805f9b34fb";
    /**
     * One characteristic per Wi-Fi network the camera sees, 0000ff10 to 0000ff1f. Read: that network's
     * record (encrypted packet). Write: join it (29); the answer is read back.
     */
    public static final String WIFI_NETWORK_PREFIX = "0000ff1";
    /** A successful write on a characteristic with this prefix is followed by a read. */
    public static final String READBACK_CHARACTERISTIC_PREFIX = WIFI_NETWORK_PREFIX;
    /** The standard client characteristic configuration descriptor. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        names.put(SERVICE, "Camera setup service");
        names.put(SESSION_KEY, "Session key");
        names.put(PASSWORD, "Device password");
        names.put(NOTIFY_CHARACTERISTIC, "Notification");
        names.put(CLIENT_CHARACTERISTIC_CONFIG, "Client characteristic configuration");
    }

    /** The name of a service/characteristic UUID, or defaultName when it is not one of these. */
    public static String describe(String uuid, String defaultName) {
        String name = names.get(uuid);
        // Wi-Fi characteristics are matched by prefix because there are sixteen of them. The exact
        // table is tried first, so a keyed UUID keeps its own name. A UUID beginning "0000ff1a"
        // gives "Wi-Fi network", and a null uuid falls through to defaultName.
        if (name == null && uuid != null && uuid.startsWith(WIFI_NETWORK_PREFIX)) {
            name = "Wi-Fi network";
        }
        // defaultName is returned as given, even when it is null.
        return name == null ? defaultName : name;
    }
}
