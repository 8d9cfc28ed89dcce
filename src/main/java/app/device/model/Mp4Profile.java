/*
 * Extends DefaultProfile with three audio types, five channel ids, packet types {2, 4, 5}, four
 * extra bytes and a .mp4 file extension. It also turns on HD, sub-stream, recording and related
 * flags. Frame types are inherited from DefaultProfile, and ExtendedProfile and FrameRateProfile
 * build on this class.
 */
package app.device.model;

public class Mp4Profile extends DefaultProfile
{
    @Override
    public byte[] getAudioTypes() {
        return new byte[] { 0, 1, 2 };
    }

    @Override
    public byte[] getChannelIds() {
        return new byte[] { 0, 1, 2, 3, 4 };
    }

    @Override
    public byte[] getPacketTypes() {
        // Through DeviceModel, indexOfPacketType(4) returns 1.
        return new byte[] { 2, 4, 5 };
    }

    @Override
    public byte[] getExtraBytes() {
        return new byte[] { 0, 1, 2, 3 };
    }

    @Override
    public String getFileExtension() {
        return ".mp4";
    }

    @Override
    public byte[] getSignalTypes() {
        return new byte[]{0};
    }

    @Override
    public boolean isHd() {
        return true;
    }

    @Override
    public boolean hasSubStream() {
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
    public boolean isRotatable() {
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
}
