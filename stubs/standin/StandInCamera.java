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
    static final int SETTINGS_GET = 17;
    static final int SETTINGS_GET_RESP = 18;
    static final int ARM_GET = 188;
    static final int ARM_GET_RESP = 189;
    static final int SETTINGS_SET = 0x740;
    static final int SETTINGS_SET_RESP = 0x741;
    static final int ARM_SET = 0x742;
    static final int ARM_SET_RESP = 0x743;
    static final int NAME_SET = 0x744;
    static final int NAME_SET_RESP = 0x745;
    /** The capabilities byte (offset 2) of the settings block: advanced settings and email alert. */
    private static final int SETTINGS_CAPABILITIES = 2;
    /**
     * The settings block: email alert, event notify, capabilities, detection mode, day and night
     * motion level, IPD sensitivity, light settings [8] (function, colour, lux, sensitivity,
     * intensity %, h, m, s), lighting schedule [8] (on: enabled, hour, minute, weekdays; off: same).
     */
    private final byte[] settingsBlock = {0, 1, 3, 0, 10, 10, 2, 0, 0, 0, 0, 50, 0, 0, 15, 1, 18, 0, 127, 1, 6, 0, 127};
    /** The name the app last sent (NAME_SET); null until then. */
    private String settingsName;

    // --- events state ---

    // --- wizard state ---

    // --- BLE state ---

    // --- sensors state ---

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
            case SETTINGS_GET:
                session.sendIoctrl(SETTINGS_GET_RESP, getSettingsBlock());
                break;
            case SETTINGS_SET:
                session.sendIoctrl(SETTINGS_SET_RESP, putSettings(payload));
                break;
            case ARM_GET:
                session.sendIoctrl(ARM_GET_RESP, new byte[] {(byte) getArmStatus()});
                break;
            case ARM_SET: {
                boolean ok = payload.length >= 1 && (payload[0] == 0 || payload[0] == 1);
                if (ok) {
                    setArmStatus(payload[0]);
                }
                session.sendIoctrl(ARM_SET_RESP, new byte[] {(byte) (ok ? 0 : 1), (byte) getArmStatus()});
                break;
            }
            case NAME_SET:
                setSettingsName(string(payload, 0, Math.min(32, payload.length)));
                session.sendIoctrl(NAME_SET_RESP, new byte[] {0});
                break;

            // --- events requests ---

            // --- wizard requests ---

            // --- BLE requests ---

            // --- sensors requests ---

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
        byte[] info = new byte[64];
        putString(info, 0, 32, name);
        putString(info, 32, 16, model);
        putLe32(info, 48, firmwareVersion);
        info[52] = (byte) resolutionType;
        info[53] = (byte) sdCard;
        info[54] = (byte) powerMode;
        info[55] = (byte) armStatus;
        info[56] = (byte) eventSupport;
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

    /** -1 unknown, 0 disarmed, 1 armed. */
    public synchronized int getArmStatus() {
        return armStatus;
    }

    /** A copy of the settings block. */
    public synchronized byte[] getSettingsBlock() {
        return settingsBlock.clone();
    }

    /** One byte of the settings block (0..255). */
    public synchronized int getSetting(int offset) {
        return settingsBlock[offset] & 0xFF;
    }

    /** Stores the block the app sent, except the capabilities byte; returns the stored block. */
    private synchronized byte[] putSettings(byte[] block) {
        for (int i = 0; i < Math.min(block.length, settingsBlock.length); i++) {
            if (i != SETTINGS_CAPABILITIES) {
                settingsBlock[i] = block[i];
            }
        }
        return settingsBlock.clone();
    }

    /** Sets what the camera offers: advanced settings (bit 0) and email alert (bit 1). */
    public synchronized void setCapabilities(int flags) {
        settingsBlock[SETTINGS_CAPABILITIES] = (byte) flags;
    }

    /** The name the app last sent, or null. */
    public synchronized String getSettingsName() {
        return settingsName;
    }

    private synchronized void setSettingsName(String name) {
        settingsName = name;
    }

    // --- events ---

    // --- wizard ---

    // --- BLE ---

    // --- sensors ---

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
