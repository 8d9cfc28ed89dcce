/*
 * Overrides the frame types, adding type 1, and turns on the status query; both listed ids share
 * these answers.
 */
package app.device.model;

/**
 * Profile for ids 453 (names starting WAPP-RAS) and 454 (names starting DEV_MODE_WAPPRASL),
 * playback models with a status query.
 */
public class WappRasProfile extends DefaultProfile {
    @Override
    public byte[] getFrameTypes() {
        // Frame type 1 is what lets isPlaybackModel return true for this model.
        return new byte[] { 0, 1 };
    }

    @Override
    public boolean hasStatusQuery() {
        return true;
    }
}
