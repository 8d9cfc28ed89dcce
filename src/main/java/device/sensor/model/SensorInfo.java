/*
 * Holds one sensor's fields, most of them public and set directly by callers. Only id is fixed at
 * construction. supportsLinkage decides from type alone whether the sensor can drive a siren or
 * power switch, and saved records whether a PTZ point is stored for it.
 */
package device.sensor.model;

/**
 * One sensor paired with a camera (or one of its PTZ points): id, type code, name, state and the
 * siren or power switch it is linked to.
 */
public class SensorInfo {
    /** Sensor type codes the edit page links to. */
    public static final byte TYPE_SIREN = 37;
    public static final byte TYPE_POWER_SWITCH = 38;

    private final int id;
    public byte type;
    public String name;
    /** 0 or the sensor's other state (open, triggered); picks the list icon. */
    public int status;
    /** 0 = not shown in the list. */
    public int enabled;
    /** The id of the linked siren or power switch. */
    public byte linkedSensorId;
    /** A PTZ point is stored for it. */
    private boolean saved;

    public SensorInfo(int id, byte type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    /** A sensor that can set off a siren or power switch, i.e. not one of those itself. */
    public boolean supportsLinkage() {
        // Type 37 or 38 gives false. Every other type code, including 0, gives true.
        return type != TYPE_SIREN && type != TYPE_POWER_SWITCH;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
