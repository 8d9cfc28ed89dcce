/*
 * Marks WappRcsProfile as both NVR and DVR; DeviceModel uses it for id 452.
 */
package app.device.model;

public class NvrProfile extends WappRcsProfile {
    @Override
    public boolean isNvr() {
        return true;
    }

    @Override
    public boolean isDvrDevice() {
        return true;
    }
}
