/*
 * Mp4Profile plus PTZ, alarm input and firmware check, with frame types {0, 3}. DeviceModel uses
 * it for id 450.
 */
package app.device.model;

public class ExtendedProfile extends Mp4Profile {
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 3 };
    }

    @Override
    public boolean hasPtz() {
        return true;
    }

    @Override
    public boolean hasAlarmInput() {
        return true;
    }

    @Override
    public boolean needsFirmwareCheck() {
        return true;
    }
}
