/*
 * Extends DefaultProfile with frame types {0, 1, 3}, five channel ids, packet types {2, 4, 5},
 * .mp4 files and flags for playback, PTZ, intercom and recording, while reporting itself as not HD
 * and as legacy. DeviceModel selects it for id 201.
 */
package app.device.model;

public class StandardProfile extends DefaultProfile {
    @Override
    public byte[] getFrameTypes() {
        // Type 1 sits at index 1 and type 3 at index 2, so DeviceModel.needsFirmwareCheck returns
        // true for this profile.
        return new byte[] {0, 1, 3 };
    }

    @Override
    public boolean supportsPlayback() {
        return true;
    }

    @Override
    public byte[] getChannelIds() {
        return new byte[] { 0, 1, 2, 3, 4 };
    }

    @Override
    public byte[] getPacketTypes() {
        return new byte[] { 2, 4, 5 };
    }

    @Override
    public byte[] getAudioTypes() {
        return new byte[] { 0, 1 };
    }

    @Override
    public String getFileExtension() {
        return ".mp4";
    }

    @Override
    public boolean hasPtz() {
        return true;
    }

    @Override
    public boolean hasIntercom() {
        return true;
    }

    @Override
    public byte[] getSignalTypes() {
        return new byte[]{0};
    }

    @Override
    public boolean isHd() {
        // Set to false here, whereas Mp4Profile reports true.
        return false;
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
}
