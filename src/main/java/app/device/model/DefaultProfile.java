/*
 * Answers every ModelSpec query with "not supported", so a model profile overrides just the
 * capabilities it has and inherits the rest. Each array getter builds a new empty array on every
 * call, so a caller that writes into one affects neither later calls nor other profiles. hasAudio
 * is the only true answer, and getFrameRates and getStreamIndexes are the only null ones; an
 * override that means "none" there should keep returning null, not an empty array.
 */
package app.device.model;

/**
 * Fallback profile for id 0 (an empty, null or unknown model name) and the base of every other
 * profile. Nothing is set: booleans are false except hasAudio, arrays are empty except frame
 * rates and stream indexes, which are null, and the file extension is empty.
 */
public class DefaultProfile implements ModelSpec {
    /**
     * An empty array means no choices, and callers can loop over it with no null check.
     */
    @Override
    public int[] getBitrates() {
        return new int[0];
    }

    @Override
    public byte[] getChannelIds() {
        return new byte[0];
    }

    /**
     * Empty rather than null, so concatenating it onto a file name adds nothing.
     */
    @Override
    public String getFileExtension() {
        return "";
    }

    /**
     * No frame type 1 here; LcW2Profile, WappLseaProfile and WappRasProfile override this with {0,
     * 1}.
     */
    @Override
    public byte[] getFrameTypes() {
        return new byte[0];
    }

    @Override
    public int[] getFrameRates() {
        // Null, not empty: hasFrameRatesOrStreams counts only null as missing.
        return null;
    }

    @Override
    public int[] getStreamIndexes() {
        // Null, not empty: hasFrameRatesOrStreams counts only null as missing.
        return null;
    }

    @Override
    public int[] getFrameRateLevels() {
        return new int[0];
    }

    @Override
    public byte[] getSignalTypes() {
        return new byte[0];
    }

    /**
     * Empty even though hasAudio is true, so a profile that keeps audio on without overriding this
     * lists no audio types.
     */
    @Override
    public byte[] getAudioTypes() {
        return new byte[0];
    }

    @Override
    public byte[] getTagBytes() {
        return new byte[0];
    }

    @Override
    public byte[] getAlarmTypes() {
        return new byte[0];
    }

    @Override
    public byte[] getPacketTypes() {
        // Never null: indexOfPacketType and packetTypeAt do not check for null.
        return new byte[0];
    }

    @Override
    public byte[] getExtraBytes() {
        return new byte[0];
    }

    @Override
    public boolean hasAudio() {
        // On by default; it turns on the live-view sound button.
        return true;
    }

    @Override
    public boolean hasDualStream() {
        return false;
    }

    @Override
    public boolean hasPtz() {
        return false;
    }

    @Override
    public boolean hasIntercom() {
        return false;
    }

    @Override
    public boolean hasSnapshot() {
        return false;
    }

    @Override
    public boolean hasEncryption() {
        return false;
    }

    @Override
    public boolean hasExtraCapability() {
        return false;
    }

    @Override
    public boolean hasSubStream() {
        return false;
    }

    @Override
    public boolean hasMotionDetect() {
        return false;
    }

    @Override
    public boolean hasHumanDetect() {
        return false;
    }

    @Override
    public boolean hasAlarmInput() {
        return false;
    }

    @Override
    public boolean hasAudioOutput() {
        return false;
    }

    @Override
    public boolean hasSd() {
        return false;
    }

    @Override
    public boolean hasStorage() {
        return false;
    }

    /**
     * LcBaseProfile turns this on for its subclasses.
     */
    @Override
    public boolean hasRecording() {
        return false;
    }

    @Override
    public boolean hasGps() {
        return false;
    }

    @Override
    public boolean hasFisheye() {
        return false;
    }

    @Override
    public boolean hasZoom() {
        return false;
    }

    @Override
    public boolean hasNightMode() {
        return false;
    }

    @Override
    public boolean hasRemote() {
        return false;
    }

    /**
     * LcBaseProfile turns this on.
     */
    @Override
    public boolean hasLight() {
        return false;
    }

    /**
     * DcX1lProfile turns this on.
     */
    @Override
    public boolean hasFlashLight() {
        return false;
    }

    /**
     * DpD1Profile and DpD2Profile turn this on, and DpD2Profile also turns on hasDoorLock2.
     */
    @Override
    public boolean hasDoorLock1() {
        return false;
    }

    @Override
    public boolean hasDoorLock2() {
        return false;
    }

    /**
     * Independent of hasAudio, which is already true; DpD1Profile turns this on.
     */
    @Override
    public boolean isAudioOnByDefault() {
        return false;
    }

    /**
     * WappRasProfile turns this on.
     */
    @Override
    public boolean hasStatusQuery() {
        return false;
    }

    @Override
    public boolean isHd() {
        return false;
    }

    @Override
    public boolean isAnalog() {
        return false;
    }

    @Override
    public boolean isIpCamera() {
        return false;
    }

    @Override
    public boolean isWireless() {
        return false;
    }

    @Override
    public boolean isStreamable() {
        return false;
    }

    @Override
    public boolean isLegacy() {
        return false;
    }

    @Override
    public boolean isSmart() {
        return false;
    }

    @Override
    public boolean isRotatable() {
        return false;
    }

    @Override
    public boolean isNvr() {
        return false;
    }

    @Override
    public boolean isDvrDevice() {
        return false;
    }

    @Override
    public boolean supportsPlayback() {
        return false;
    }

    @Override
    public boolean needsFirmwareCheck() {
        return false;
    }

    @Override
    public byte[] getCodecIds() {
        return new byte[0];
    }

    @Override
    public int[] getExtraRates() {
        return new int[0];
    }

    @Override
    public int[] getSpeedValues() {
        return new int[0];
    }
}
