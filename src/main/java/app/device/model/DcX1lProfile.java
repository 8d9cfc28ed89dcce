/*
 * Inherits DefaultProfile and turns on only the flash light.
 */
package app.device.model;

/**
 * Profile for ids 555 (DC-X1L) and 557 (DC-X2L): with a flash light.
 */
public class DcX1lProfile extends DefaultProfile {
    @Override
    public boolean hasFlashLight() {
        return true;
    }
}
