/*
 * Mp4Profile variant for ids 560 to 563 that adds frame types {0, 1}, three frame rates, six
 * stream indexes and several flags.
 */
package app.device.model;

public class FrameRateProfile extends Mp4Profile {
    @Override
    public byte[] getFrameTypes() {
        return new byte[] { 0, 1 };
    }

    @Override
    public int[] getFrameRates() {
        return new int[] { 15, 30, 60 };
    }

    @Override
    public byte[] getExtraBytes() {
        // Replaces Mp4Profile's {0, 1, 2, 3} with null, so callers must handle a missing array.
        return null;
    }

    @Override
    public boolean hasAlarmInput() {
        return true;
    }

    @Override
    public boolean isSmart() {
        return true;
    }

    @Override
    public boolean isRotatable() {
        return true;
    }

    @Override
    public boolean hasSnapshot() {
        return true;
    }

    @Override
    public boolean hasSd() {
        return true;
    }

    @Override
    public int[] getExtraRates() {
        return new int[] { 0, 2 };
    }

    @Override
    public int[] getStreamIndexes() {
        return new int[] { 0, 1, 2, 3, 4, 5 };
    }

    @Override
    public boolean hasDualStream() {
        return true;
    }
}
