/*
 * Differs from DefaultProfile only in getFrameTypes, which returns a fresh two-entry array on
 * every call.
 */
package app.device.model;

/**
 * Profile for id 575 (names starting LC-W2), a playback model.
 */
public class LcW2Profile extends DefaultProfile {
    @Override
    public byte[] getFrameTypes() {
        // Frame type 1 is what lets isPlaybackModel return true for this model.
        return new byte[] { 0, 1 };
    }
}
