/*
 * Immutable snapshot of one camera's self-description: one constructor gives placeholder values
 * before any reply, the other decodes a fixed-layout payload, using ByteUtil for the text fields
 * and the 32-bit firmware word. Package-private fields expose the raw state bytes to core.device,
 * while the public getters derive yes/no answers from them and from the DeviceModel built from the
 * reported model name.
 */
package core.device;

import android.content.Context;

import java.util.Arrays;

import app.device.model.DeviceModel;
import core.protocol.ioctrl.ByteUtil;

/**
 * What a camera reports about itself in DEVINFO_RESP (message 6): name, model, firmware version
 * and state, with the DeviceModel of its model name. Until the camera has answered, the values
 * are "unknown": empty name and model, arm status and power mode -1.
 */
public class DeviceInfo {
    /** Bytes of a DEVINFO_RESP payload. */
    static final int SIZE = 64;
    /** Firmware versions from 2.0.0.0 (0x02000000) on count as new. */
    private static final int NEW_FIRMWARE = 0x02000000;

    private final String name;
    private final String modelName;
    private final DeviceModel model;
    private final int firmwareVersion;
    private final int resolutionType;
    final boolean sdCard;
    final int powerMode;
    final int armStatus;
    final int eventSupport;
    private final byte[] sensorTypes;

    /** The info of a camera that has not answered yet. */
    DeviceInfo(Context context) {
        this.name = "";
        this.modelName = "";
        this.model = new DeviceModel(context);
        this.firmwareVersion = 0;
        this.resolutionType = 0;
        this.sdCard = false;
        this.powerMode = -1;
        this.armStatus = -1;
        this.eventSupport = 0;
        this.sensorTypes = new byte[0];
    }

    /**
     * Parses a DEVINFO_RESP payload: name[32] @0, model[16] @32, u32 firmware @48, u8 resolution
     * type @52, u8 SD card @53, u8 power mode @54, s8 arm status @55, u8 event support @56,
     * u8 count of sensor types @57 and the sensor type codes from @58 (the payload is longer when
     * they do not fit in 64 bytes).
     *
     * @throws IllegalArgumentException when data is shorter than 64 bytes
     */
    DeviceInfo(Context context, byte[] data) {
        if (data == null || data.length < SIZE) {
            throw new IllegalArgumentException("DEVINFO_RESP needs " + SIZE + " bytes");
        }
        this.name = ByteUtil.readText(data, 0, 32);
        this.modelName = ByteUtil.readText(data, 32, 16);
        this.model = new DeviceModel(context, modelName);
        this.firmwareVersion = ByteUtil.readInt(data, 48);
        this.resolutionType = data[52] & 0xFF;
        // Only exactly 1 counts as a card present; any other byte reads as false.
        this.sdCard = data[53] == 1;
        this.powerMode = data[54] & 0xFF;
        // Kept signed (no & 0xFF), so a byte 0xFF reads as -1, the same value the unanswered
        // constructor uses.
        this.armStatus = data[55];
        this.eventSupport = data[56] & 0xFF;
        // The declared count is capped by the bytes actually present after offset 58. Example: a
        // 64-byte payload declaring 10 types has only 6 bytes left, so 6 are copied.
        int types = Math.min(data[57] & 0xFF, data.length - 58);
        this.sensorTypes = Arrays.copyOfRange(data, 58, 58 + types);
    }

    /** The name the camera reports (not the name saved in the app). */
    public String getName() {
        return name;
    }

    public String getModelName() {
        return modelName;
    }

    DeviceModel getModel() {
        return model;
    }

    /** Firmware 2.0.0.0 or later. */
    public boolean isNewVersion() {
        // Masking to long treats the word as unsigned, so versions with the top bit set
        // (0x80000000 and up) compare as large, not negative.
        return (firmwareVersion & 0xFFFFFFFFL) >= NEW_FIRMWARE;
    }

    /** 0 = 16:9, 1..3 = 4:3. */
    public int getResolutionType() {
        return resolutionType;
    }

    /**
     * True for a camera on battery power: it is not woken for a live preview, and the list shows
     * a blurred copy of its last snapshot instead.
     */
    public boolean useThumbnail() {
        // An unanswered camera has power mode -1, not 0, so it does not use the thumbnail.
        return powerMode == 0;
    }

    /** The camera's model can pan and tilt. */
    public boolean supportsPanTilt() {
        return model.hasPtz();
    }

    /** The codes of the sensor types the camera can pair (none for a camera without sensors). */
    public byte[] getSensorTypes() {
        // The internal array itself is returned.
        return sensorTypes;
    }
}
