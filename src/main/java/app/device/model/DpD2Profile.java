/*
 * Turns on both door locks over DefaultProfile; audio-on-by-default stays false, unlike
 * DpD1Profile.
 */
package app.device.model;

/**
 * Profile for id 545 (DP-D2): two door locks.
 */
public class DpD2Profile extends DefaultProfile {
    @Override
    public boolean hasDoorLock1() {
        return true;
    }

    @Override
    public boolean hasDoorLock2() {
        return true;
    }
}
