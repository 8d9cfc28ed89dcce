/*
 * LcBaseProfile with motion detection on and recording off; DeviceModel uses it for id 571.
 */
package app.device.model;

public class PreviewProfile extends LcBaseProfile
{
    @Override
    public boolean hasMotionDetect() {
        return true;
    }

    @Override
    public boolean hasRecording() {
        return false;
    }
}
