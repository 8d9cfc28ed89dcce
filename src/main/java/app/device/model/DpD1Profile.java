/*
 * Adds door lock 1 and default-on audio to DefaultProfile; hasDoorLock2 stays false.
 */
package app.device.model;

/**
 * Profile for id 533 (DP-D1): one door lock, with audio on by default.
 */
public class DpD1Profile extends DefaultProfile {
    @Override
    public boolean hasDoorLock1() {
        return true;
    }

    @Override
    public boolean isAudioOnByDefault() {
        return true;
    }
}
