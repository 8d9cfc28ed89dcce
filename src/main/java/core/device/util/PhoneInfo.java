/*
 * Reports the Build maker and model strings through one instance made up front.
 */
package core.device.util;

import android.os.Build;

/** The phone's maker and model. */
public final class PhoneInfo {
    /**
     * Made when the class loads, so getInstance needs no lock.
     */
    private static final PhoneInfo INSTANCE = new PhoneInfo();

    private PhoneInfo() {
    }

    public static PhoneInfo getInstance() {
        return INSTANCE;
    }

    public String getVendor() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }
}
