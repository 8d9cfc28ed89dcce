/*
 * Defines the capability questions each device profile answers: array getters list supported
 * values and boolean getters flag features. DeviceModel implements it by forwarding to a profile
 * chosen from the model id, and the profile classes extend one another, overriding only what
 * differs.
 */
package app.device.model;

public interface ModelSpec {
    int[] getBitrates();

    byte[] getChannelIds();

    String getFileExtension();

    byte[] getFrameTypes();

    int[] getFrameRates();
    int[] getStreamIndexes();
    int[] getFrameRateLevels();
    byte[] getSignalTypes();
    byte[] getAudioTypes();
    byte[] getTagBytes();
    byte[] getAlarmTypes();
    byte[] getPacketTypes();
    /**
     * Array getters may return null, as FrameRateProfile does here. DeviceModel's helpers check
     * for null in frame types, speed values, frame rates and stream indexes.
     */
    byte[] getExtraBytes();

    boolean hasAudio();
    boolean hasDualStream();
    boolean hasPtz();
    boolean hasIntercom();
    boolean hasSnapshot();
    boolean hasEncryption();
    boolean hasExtraCapability();
    boolean hasSubStream();
    boolean hasMotionDetect();
    boolean hasHumanDetect();
    boolean hasAlarmInput();
    boolean hasAudioOutput();
    boolean hasSd();
    boolean hasStorage();
    boolean hasRecording();
    boolean hasGps();
    boolean hasFisheye();
    boolean hasZoom();
    boolean hasNightMode();
    boolean hasRemote();
    boolean hasLight();
    boolean hasFlashLight();
    boolean hasDoorLock1();
    boolean hasDoorLock2();
    boolean isAudioOnByDefault();
    boolean hasStatusQuery();

    boolean isHd();
    boolean isAnalog();
    boolean isIpCamera();
    boolean isWireless();
    boolean isStreamable();
    boolean isLegacy();
    boolean isSmart();
    boolean isRotatable();
    boolean isNvr();
    boolean isDvrDevice();
    boolean supportsPlayback();
    boolean needsFirmwareCheck();

    byte[] getCodecIds();

    int[] getExtraRates();

    int[] getSpeedValues();
}
