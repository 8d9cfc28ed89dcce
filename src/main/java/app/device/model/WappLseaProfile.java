/*
 * Same frame types as LcW2Profile; every other capability keeps the DefaultProfile answer.
 */
package app.device.model;

/**
 * Profile for id 413 (names starting WAPP-LSEA), a playback model.
 */
public class WappLseaProfile extends DefaultProfile {
    @Override
    public byte[] getFrameTypes() {
        // Frame type 1 is what lets isPlaybackModel return true for this model.
        return new byte[] { 0, 1 };
    }
}
