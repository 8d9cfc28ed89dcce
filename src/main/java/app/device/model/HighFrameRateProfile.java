/*
 * Extends DefaultProfile with fixed capability arrays and many flags turned on, including
 * playback, recording, PTZ, intercom and fisheye. Every array getter builds a new array on each
 * call, so a caller may change the result without affecting later calls.
 */
package app.device.model;

public class HighFrameRateProfile extends DefaultProfile
{
    @Override
    public int[] getFrameRateLevels() {
        // Eight levels, 1 through 8, with no 0.
        return new int[] { 1, 2, 3, 4, 5, 6, 7, 8 };
    }

    @Override
    public byte[] getChannelIds() {
        // Seven ids with 5 absent, so position and value differ from index 5 on: index 5 holds 6.
        return new byte[] { 0, 1, 2, 3, 4, 6, 7 };
    }

    @Override
    public int[] getBitrates() {
        return new int[] { 5, 10, 15, 30, 60 };
    }

    @Override
    public byte[] getPacketTypes() {
        // There is no packet type 4 here. Through DeviceModel, indexOfPacketType(4) returns -1
        // and packetTypeAt(1) returns 5.
        return new byte[] { 2, 5 };
    }

    @Override
    public byte[] getAudioTypes() {
        return new byte[] { 0, 1 };
    }

    @Override
    public byte[] getSignalTypes() {
        return new byte[]{0};
    }

    @Override
    public String getFileExtension() {
        return ".mp4";
    }

    @Override
    public boolean supportsPlayback() {
        return true;
    }

    @Override
    public boolean isHd() {
        return true;
    }

    @Override
    public boolean hasRecording() {
        return true;
    }

    @Override
    public boolean isAnalog() {
        return true;
    }

    @Override
    public boolean isStreamable() {
        return true;
    }

    @Override
    public boolean hasRemote() {
        return true;
    }

    @Override
    public boolean isLegacy() {
        // Reports legacy, so DeviceModel.isModern is false for a model using this profile.
        return true;
    }

    @Override
    public boolean hasZoom() {
        return true;
    }

    @Override
    public boolean hasNightMode() {
        return true;
    }

    @Override
    public boolean isWireless() {
        return true;
    }

    @Override
    public boolean hasPtz() {
        return true;
    }

    @Override
    public boolean hasExtraCapability() {
        return true;
    }

    @Override
    public boolean hasFisheye() {
        return true;
    }

    @Override
    public boolean hasIntercom() {
        return true;
    }
}
