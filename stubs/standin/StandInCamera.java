// Stand-in camera: one camera's state (DID, password, device info, clock, frame counter). It answers
// the app's IOCTRL requests from that state and draws its video frames; CameraServer hosts it.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * One stand-in camera: its state, the answers to the IOCTRL requests (all in {@code handle}) and
 * its video frames (a JPEG drawn from the state: a background colour from the DID, a bar that
 * moves with the frame number, the name, DID, frame number and camera clock as text).
 */
public class StandInCamera {
    // IOCTRL types (a response is the request + 1)
    static final int AUTH = 0x1;
    static final int AUTH_RESP = 0x2;
    static final int DEVINFO = 0x5;
    static final int DEVINFO_RESP = 0x6;
    static final int START_VIDEO = 0x300;
    static final int STOP_VIDEO = 0x302;
    static final int SNAPSHOT = 0x310;
    static final int SNAPSHOT_RESP = 0x311;
    static final int SET_TIME = 0x320;
    static final int SET_TIME_RESP = 0x321;

    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

    private final String did;
    private final String password;
    private final String name;
    private final String model;
    // the rest is guarded by this
    private int firmwareVersion = 0x01000000;
    private int resolutionType;
    private int sdCard = 1;
    private int powerMode = 1;
    private int armStatus;
    private int eventSupport = 1;
    private long clockOffsetMs;
    private int frameCount;

    // --- main screen state ---

    // --- live view state ---

    // --- settings state ---

    // --- events state ---

    // --- wizard state ---

    // --- BLE state ---

    // --- sensors state ---
    static final int SENSOR_PAN_POINT = 178;
    static final int SENSOR_PAN_POINT_RESP = 179;
    static final int SENSOR_LIST = 180;
    static final int SENSOR_LIST_RESP = 181;
    static final int SENSOR_PAIR = 182;
    static final int SENSOR_PAIR_RESP = 183;
    static final int SENSOR_SET = 184;
    static final int SENSOR_SET_RESP = 185;
    static final int SENSOR_DELETE = 186;
    static final int SENSOR_DELETE_RESP = 187;
    /** Bytes of a sensor name on the wire and of one record of the 181 list. */
    private static final int SENSOR_NAME_SIZE = 18;
    private static final int SENSOR_RECORD_SIZE = 24;
    /** The sensor type codes it can pair (reported in DEVINFO); none by default. */
    private byte[] sensorTypes = new byte[0];
    /** Its paired sensors, in the order they were paired. */
    private final java.util.List<Sensor> sensors = new java.util.ArrayList<>();
    private int nextSensorId = 1;
    /** How long until a pairing sensor is heard; -1 = it never is. */
    private long pairingDelayMs = 2000;
    /** Counts the pair requests; a newer one ends the wait of the one before. */
    private int pairingSerial;

    // --- cloud state ---

    /**
     * A camera with firmware 1.0.0.0, resolution type 0 (16:9), an SD card, USB power, disarmed,
     * event support, its clock at the host's time and no frames sent yet.
     */
    public StandInCamera(String did, String password, String name, String model) {
        this.did = did;
        this.password = password;
        this.name = name;
        this.model = model;
    }

    public String getDid() {
        return did;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public synchronized void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /** 0 = 16:9 (frames 320x180), 1..3 = 4:3 (frames 320x240). */
    public synchronized void setResolutionType(int resolutionType) {
        this.resolutionType = resolutionType;
    }

    /** 1 = SD card present. */
    public synchronized void setSdCard(int sdCard) {
        this.sdCard = sdCard;
    }

    /** 1 = USB, 0 = battery. */
    public synchronized void setPowerMode(int powerMode) {
        this.powerMode = powerMode;
    }

    /** -1 unknown, 0 disarmed, 1 armed. */
    public synchronized void setArmStatus(int armStatus) {
        this.armStatus = armStatus;
    }

    public synchronized void setEventSupport(int eventSupport) {
        this.eventSupport = eventSupport;
    }

    /** The camera clock minus the host clock, in milliseconds (set by SET_TIME). */
    public synchronized long getClockOffsetMs() {
        return clockOffsetMs;
    }

    /** Video frames made so far. */
    public synchronized int getFrameCount() {
        return frameCount;
    }

    /** Answers one IOCTRL request of an accepted session. Before AUTH succeeds only AUTH is answered. */
    void handle(CameraServer.Connection session, int type, byte[] payload) {
        if (!session.isAuthenticated() && type != AUTH) {
            return;
        }
        switch (type) {
            case AUTH: {
                boolean ok = payload.length >= 64 && password.equals(string(payload, 32, 32));
                session.sendIoctrl(AUTH_RESP, new byte[] {(byte) (ok ? 0 : 1)});
                if (ok) {
                    session.setAuthenticated();
                } else {
                    session.close();
                }
                break;
            }
            case DEVINFO:
                session.sendIoctrl(DEVINFO_RESP, devInfo());
                break;
            case SET_TIME: {
                boolean ok = payload.length >= 8;
                if (ok) {
                    setClock(le64(payload, 0) * 1000);
                }
                session.sendIoctrl(SET_TIME_RESP, new byte[] {(byte) (ok ? 0 : 1)});
                break;
            }
            case SNAPSHOT:
                session.sendIoctrl(SNAPSHOT_RESP, jpeg(frameNumber(false), 0, frameSize()));
                break;
            case START_VIDEO:
                session.startVideo(payload.length >= 2 ? payload[1] & 0xFF : 0);
                break;
            case STOP_VIDEO:
                session.stopVideo();
                break;
            // --- main screen requests ---

            // --- live view requests ---

            // --- settings requests ---

            // --- events requests ---

            // --- wizard requests ---

            // --- BLE requests ---

            // --- sensors requests ---
            case SENSOR_LIST:
                session.sendIoctrl(SENSOR_LIST_RESP, sensorList());
                break;
            case SENSOR_PAIR:
                pairSensor(session, payload);
                break;
            case SENSOR_SET:
                session.sendIoctrl(SENSOR_SET_RESP, result(payload.length >= 2 + SENSOR_NAME_SIZE
                        && setSensor(payload[0] & 0xFF, payload[1], string(payload, 2, SENSOR_NAME_SIZE))));
                break;
            case SENSOR_DELETE:
                session.sendIoctrl(SENSOR_DELETE_RESP, result(payload.length >= 1 && deleteSensor(payload[0] & 0xFF)));
                break;
            case SENSOR_PAN_POINT:
                session.sendIoctrl(SENSOR_PAN_POINT_RESP, result(payload.length >= 1 && savePanPoint(payload[0] & 0xFF)));
                break;

            // --- cloud requests ---

            default:
                // not a request this camera knows: no answer
                break;
        }
    }

    /**
     * The next video frame for channel 1: [u32 jpegLength][u16 width][u16 height][u32 frameNumber]
     * [u32 timestampMs] (little-endian) and the JPEG. Quality: the START_VIDEO cmd, 0 high .. 3 low.
     */
    byte[] nextFrame(int quality) {
        int number = frameNumber(true);
        long time = cameraTimeMs();
        int[] size = frameSize();
        byte[] jpeg = jpeg(number, quality, size);
        byte[] frame = new byte[16 + jpeg.length];
        putLe32(frame, 0, jpeg.length);
        frame[4] = (byte) size[0];
        frame[5] = (byte) (size[0] >> 8);
        frame[6] = (byte) size[1];
        frame[7] = (byte) (size[1] >> 8);
        putLe32(frame, 8, number);
        putLe32(frame, 12, (int) time);
        System.arraycopy(jpeg, 0, frame, 16, jpeg.length);
        return frame;
    }

    private synchronized byte[] devInfo() {
        byte[] info = new byte[Math.max(64, 58 + sensorTypes.length)];
        putString(info, 0, 32, name);
        putString(info, 32, 16, model);
        putLe32(info, 48, firmwareVersion);
        info[52] = (byte) resolutionType;
        info[53] = (byte) sdCard;
        info[54] = (byte) powerMode;
        info[55] = (byte) armStatus;
        info[56] = (byte) eventSupport;
        info[57] = (byte) sensorTypes.length;
        System.arraycopy(sensorTypes, 0, info, 58, sensorTypes.length);
        return info;
    }

    private synchronized void setClock(long epochMs) {
        clockOffsetMs = epochMs - System.currentTimeMillis();
    }

    private synchronized long cameraTimeMs() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /** The current frame's number; with next, the number of a new frame. */
    private synchronized int frameNumber(boolean next) {
        return next ? frameCount++ : Math.max(0, frameCount - 1);
    }

    private synchronized int[] frameSize() {
        return new int[] {320, resolutionType == 0 ? 180 : 240};
    }

    /** Draws frame number n from the state at size {width, height} and encodes it as a baseline JPEG. */
    private byte[] jpeg(int n, int quality, int[] size) {
        int w = size[0];
        int h = size[1];
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor((did.hashCode() & 0xFFFF) / 65536f, 0.5f, 0.7f));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(255, 255, 255, 120));
            g.fillRect((n * 8) % w, 0, 16, h);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            g.drawString(name, 10, 28);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
            g.drawString(did + "  " + model, 10, 50);
            g.drawString("frame " + n, 10, h - 30);
            g.drawString(CLOCK.format(Instant.ofEpochMilli(cameraTimeMs())), 10, h - 12);
        } finally {
            g.dispose();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(0.9f - 0.15f * Math.min(quality, 3));
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    // --- main screen ---

    // --- live view ---

    // --- settings ---

    // --- events ---

    // --- wizard ---

    // --- BLE ---

    // --- sensors ---

    /** One paired sensor of the stand-in camera. */
    public static final class Sensor {
        public final int id;
        public final byte type;
        public String name;
        /** 0 or the sensor's other state (open, triggered). */
        public int status;
        /** 0 = the camera keeps the slot but the app does not show it. */
        public int enabled = 1;
        /** The id of the siren or power switch it sets off, 0 = none. */
        public byte linkedSensorId;
        /** A PTZ point is stored for it. */
        public boolean panPointSaved;

        public Sensor(int id, byte type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        Sensor copy() {
            Sensor c = new Sensor(id, type, name);
            c.status = status;
            c.enabled = enabled;
            c.linkedSensorId = linkedSensorId;
            c.panPointSaved = panPointSaved;
            return c;
        }
    }

    /** The sensor types it can pair, e.g. 16 magnetic, 17 PIR, 22 remote, 37 siren, 38 power switch. */
    public synchronized void setSensorTypes(int... types) {
        sensorTypes = new byte[types.length];
        for (int i = 0; i < types.length; i++) {
            sensorTypes[i] = (byte) types[i];
        }
    }

    /** Pairs a sensor without the app (as if paired earlier); returns its id. */
    public synchronized int addSensor(int type, String name) {
        Sensor sensor = new Sensor(nextSensorId++, (byte) type, name);
        sensors.add(sensor);
        return sensor.id;
    }

    /** Copies of its sensors, in list order. */
    public synchronized java.util.List<Sensor> getSensors() {
        java.util.List<Sensor> copies = new java.util.ArrayList<>();
        for (Sensor sensor : sensors) {
            copies.add(sensor.copy());
        }
        return copies;
    }

    /** How long a pairing waits until the sensor is heard; -1 = it never is (no answer). */
    public synchronized void setPairingDelayMs(long pairingDelayMs) {
        this.pairingDelayMs = pairingDelayMs;
    }

    /** The 181 list: [u32 count] and per sensor id, type, status, enabled, linked id, point saved, name[18]. */
    private synchronized byte[] sensorList() {
        byte[] list = new byte[4 + sensors.size() * SENSOR_RECORD_SIZE];
        putLe32(list, 0, sensors.size());
        int off = 4;
        for (Sensor sensor : sensors) {
            list[off] = (byte) sensor.id;
            list[off + 1] = sensor.type;
            list[off + 2] = (byte) sensor.status;
            list[off + 3] = (byte) sensor.enabled;
            list[off + 4] = sensor.linkedSensorId;
            list[off + 5] = (byte) (sensor.panPointSaved ? 1 : 0);
            putString(list, off + 6, SENSOR_NAME_SIZE, sensor.name);
            off += SENSOR_RECORD_SIZE;
        }
        return list;
    }

    /**
     * Starts pairing a sensor of the type in the request ([u8 type][name]). A type it cannot pair
     * is refused at once (183 [1]); otherwise, once the sensor is heard (after pairingDelayMs), the
     * sensor is added and 183 [0][id] sent. A newer pair request ends the wait of this one.
     */
    private void pairSensor(CameraServer.Connection session, byte[] payload) {
        final int serial;
        final long delay;
        synchronized (this) {
            serial = ++pairingSerial;
            delay = pairingDelayMs;
            boolean known = false;
            for (byte type : sensorTypes) {
                known |= payload.length >= 1 + SENSOR_NAME_SIZE && type == payload[0];
            }
            if (!known) {
                session.sendIoctrl(SENSOR_PAIR_RESP, result(false));
                return;
            }
        }
        if (delay < 0) {
            return;
        }
        byte type = payload[0];
        String name = string(payload, 1, SENSOR_NAME_SIZE);
        Thread waiter = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            int id;
            synchronized (this) {
                if (serial != pairingSerial) {
                    return;
                }
                id = addSensor(type, name);
            }
            session.sendIoctrl(SENSOR_PAIR_RESP, new byte[] {0, (byte) id});
        }, "standin-pairing");
        waiter.setDaemon(true);
        waiter.start();
    }

    private synchronized Sensor sensor(int id) {
        for (Sensor sensor : sensors) {
            if (sensor.id == id) {
                return sensor;
            }
        }
        return null;
    }

    private synchronized boolean setSensor(int id, byte linkedSensorId, String name) {
        Sensor sensor = sensor(id);
        if (sensor == null) {
            return false;
        }
        sensor.name = name;
        sensor.linkedSensorId = linkedSensorId;
        return true;
    }

    private synchronized boolean deleteSensor(int id) {
        Sensor sensor = sensor(id);
        if (sensor == null) {
            return false;
        }
        sensors.remove(sensor);
        for (Sensor other : sensors) {
            if (other.linkedSensorId == (byte) id) {
                other.linkedSensorId = 0;
            }
        }
        return true;
    }

    private synchronized boolean savePanPoint(int id) {
        Sensor sensor = sensor(id);
        if (sensor == null) {
            return false;
        }
        sensor.panPointSaved = true;
        return true;
    }

    /** A one-byte result: 0 = done, 1 = refused. */
    private static byte[] result(boolean ok) {
        return new byte[] {(byte) (ok ? 0 : 1)};
    }

    // --- cloud ---

    /** The UTF-8 string in a NUL-padded field. */
    private static String string(byte[] b, int off, int size) {
        int end = off;
        while (end < off + size && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, StandardCharsets.UTF_8);
    }

    /** Puts s as UTF-8 into a NUL-padded field, cut to the field at a character boundary. */
    private static void putString(byte[] b, int off, int size, String s) {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(utf8.length, size);
        while (n < utf8.length && n > 0 && (utf8[n] & 0xC0) == 0x80) {
            n--;
        }
        System.arraycopy(utf8, 0, b, off, n);
    }

    private static void putLe32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static long le64(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = v << 8 | (b[off + i] & 0xFF);
        }
        return v;
    }
}
