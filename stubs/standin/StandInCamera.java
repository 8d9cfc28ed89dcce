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
    private volatile String password;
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
    static final int SET_VIEW_PASSWORD = 21;
    static final int SET_VIEW_PASSWORD_RESP = 22;
    static final int LIST_WIFI_AP = 27;
    static final int LIST_WIFI_AP_RESP = 28;
    static final int SET_WIFI = 29;
    static final int SET_WIFI_RESP = 30;
    static final int SET_ADMIN_PASSWORD = 49;
    static final int SET_ADMIN_PASSWORD_RESP = 50;
    /** The Wi-Fi networks the camera sees: 36-byte records ssid[32], mode, enctype, signal, status. */
    private final java.util.List<byte[]> wifiAps = new java.util.ArrayList<>();
    /** null until changed: the first login password serves as the admin password. */
    private String adminPassword;
    /** The network SET_WIFI told the camera to join (null before) and its password. */
    private String joinedSsid;
    private String joinedWifiPassword;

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

            // --- events requests ---

            // --- wizard requests ---
            case SET_VIEW_PASSWORD: {
                boolean ok = payload.length >= 64 && password.equals(string(payload, 0, 32))
                        && !string(payload, 32, 32).isEmpty();
                if (ok) {
                    keepAdminPassword();
                    password = string(payload, 32, 32);
                }
                session.sendIoctrl(SET_VIEW_PASSWORD_RESP, new byte[] {(byte) (ok ? 0 : 1)});
                break;
            }
            case SET_ADMIN_PASSWORD:
                session.sendIoctrl(SET_ADMIN_PASSWORD_RESP, new byte[] {(byte) (setAdminPassword(payload) ? 0 : 1)});
                break;
            case LIST_WIFI_AP:
                session.sendIoctrl(LIST_WIFI_AP_RESP, wifiApList());
                break;
            case SET_WIFI:
                session.sendIoctrl(SET_WIFI_RESP, new byte[] {(byte) (joinWifi(payload) ? 0 : 1)});
                break;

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

    // --- events ---

    // --- wizard ---

    /** The login (live-view) password; SET_VIEW_PASSWORD changes it. */
    public String getPassword() {
        return password;
    }

    /** The admin password (at first the first login password); SET_ADMIN_PASSWORD changes it. */
    public synchronized String getAdminPassword() {
        return adminPassword == null ? password : adminPassword;
    }

    /** Keeps the first login password as the admin password before the login password changes. */
    private synchronized void keepAdminPassword() {
        if (adminPassword == null) {
            adminPassword = password;
        }
    }

    /** Adds a network the camera sees (security: 1 none .. 6 WPA2 AES; signal in percent). */
    public synchronized void addWifiAp(String ssid, int mode, int security, int signal) {
        byte[] record = new byte[36];
        putString(record, 0, 31, ssid);
        record[32] = (byte) mode;
        record[33] = (byte) security;
        record[34] = (byte) signal;
        wifiAps.add(record);
    }

    /** The SSID SET_WIFI told the camera to join, or null. */
    public synchronized String getJoinedSsid() {
        return joinedSsid;
    }

    public synchronized String getJoinedWifiPassword() {
        return joinedWifiPassword;
    }

    /** old[32] + new[32]: the old one must be the admin password. */
    private synchronized boolean setAdminPassword(byte[] payload) {
        String current = getAdminPassword();
        boolean ok = payload.length >= 64 && current.equals(string(payload, 0, 32)) && !string(payload, 32, 32).isEmpty();
        if (ok) {
            adminPassword = string(payload, 32, 32);
        }
        return ok;
    }

    /** [u32 LE count] and count records; status 1 marks the network the camera was told to join. */
    private synchronized byte[] wifiApList() {
        byte[] list = new byte[4 + 36 * wifiAps.size()];
        putLe32(list, 0, wifiAps.size());
        for (int i = 0; i < wifiAps.size(); i++) {
            byte[] record = wifiAps.get(i).clone();
            record[35] = (byte) (string(record, 0, 32).equals(joinedSsid) ? 1 : 0);
            System.arraycopy(record, 0, list, 4 + 36 * i, 36);
        }
        return list;
    }

    /** ssid[32] + password[32] + mode + enctype + reserved: joins a network it sees (any, for an empty list). */
    private synchronized boolean joinWifi(byte[] payload) {
        if (payload.length < 66) {
            return false;
        }
        String ssid = string(payload, 0, 32);
        boolean seen = wifiAps.isEmpty();
        for (byte[] record : wifiAps) {
            seen |= string(record, 0, 32).equals(ssid);
        }
        if (seen) {
            joinedSsid = ssid;
            joinedWifiPassword = string(payload, 32, 32);
        }
        return seen;
    }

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
