/*
 * Turns a sensor-list payload into SensorInfo objects by reading a count and then walking
 * fixed-size records from byte 4, one object per whole record, in payload order.
 */
package core.net.packet;

import java.util.ArrayList;
import java.util.List;

import core.protocol.ioctrl.ByteUtil;
import device.sensor.model.SensorInfo;

/**
 * Reads the sensor list a camera sends as message 181 (the reply to CameraDevice.requestSensorList):
 * [u32 LE count], then count records of RECORD_SIZE bytes: u8 id, u8 type, u8 status, u8 enabled,
 * u8 linked sensor id, u8 PTZ point saved (1), name[NAME_SIZE] UTF-8, NUL-padded. The sensors
 * come in the camera's order; live view takes the first ones as its PTZ points.
 */
public class SensorListParser {
    /** Bytes of one sensor record. */
    public static final int RECORD_SIZE = 24;
    /** Bytes of a record's name field: the longest name a sensor can have. */
    public static final int NAME_SIZE = 18;

    /**
     * The sensors of a 181 payload. A payload without a whole count gives an empty list, and
     * records beyond the end of the payload are not read.
     */
    public List<SensorInfo> parse(byte[] data) {
        List<SensorInfo> sensors = new ArrayList<>();
        if (data == null || data.length < 4) {
            return sensors;
        }
        int count = ByteUtil.readInt(data, 0);
        // Stops at the count or at the last whole record, whichever comes first: 52 bytes hold 4 +
        // 2 × 24, so count 3 still gives two sensors; a count read as zero or below gives none.
        for (int i = 0, off = 4; i < count && off + RECORD_SIZE <= data.length; i++, off += RECORD_SIZE) {
            // The id is read unsigned and the type passed as a signed byte; the name is the 18
            // bytes from off + 6, ending exactly at the record's end.
            SensorInfo sensor = new SensorInfo(data[off] & 0xFF, data[off + 1], ByteUtil.readText(data, off + 6, NAME_SIZE));
            sensor.status = data[off + 2] & 0xFF;
            sensor.enabled = data[off + 3] & 0xFF;
            // The linked id stays a signed byte, unlike id, so 0xFF reads as -1.
            sensor.linkedSensorId = data[off + 4];
            // Only the value 1 counts as saved.
            sensor.setSaved(data[off + 5] == 1);
            sensors.add(sensor);
        }
        return sensors;
    }
}
