package com.velvalia.wizard;

/**
 * The SensorCam version of AddDeviceFragment, the same page with the same actions: 17 (rescan) on
 * resume while the host has no scan results, 12 search the camera's Wi-Fi, 5 search the LAN, 2 add
 * manually.
 */
public class AddSensorDevicesFragment extends AddDeviceFragment {
}
