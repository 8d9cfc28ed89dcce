/*
 * Abstract base: subclasses inherit recording and a light turned on, and every other
 * DefaultProfile answer.
 */
package app.device.model;

/**
 * Base of PreviewProfile (LC-RCM) for the LC- light camera family: recording on, motion
 * detection off, with a light.
 */
public abstract class LcBaseProfile extends DefaultProfile {
    @Override
    public boolean hasRecording() {
        return true;
    }

    @Override
    public boolean hasLight() {
        return true;
    }
}
