// Stand-in camera: one camera's state (DID, passwords, device info, clock, settings, Wi-Fi, sensors,
// recorded events). It answers the app's IOCTRL requests from that state and draws its video frames;
// CameraServer hosts it.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
    private volatile String name;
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

    // --- live view state ---
    static final int SESSION_INFO = 100;
    static final int SESSION_INFO_RESP = 101;
    static final int DOOR_LOCK = 142;
    static final int DOOR_LOCK_RESP = 143;
    static final int FLASH_STATUS = 192;
    static final int FLASH_STATUS_RESP = 193;
    static final int STATUS = 5113;
    static final int STATUS_RESP = 5114;
    static final int SD_RECORD = 0x410;
    static final int SD_RECORD_RESP = 0x411;
    static final int AUDIO_START = 0x420;
    static final int AUDIO_START_RESP = 0x421;
    static final int AUDIO_STOP = 0x422;
    static final int AUDIO_STOP_RESP = 0x423;
    static final int TALK_START = 0x430;
    static final int TALK_START_RESP = 0x431;
    static final int TALK_STOP = 0x432;
    static final int TALK_STOP_RESP = 0x433;
    static final int PTZ = 0x440;
    static final int PTZ_RESP = 0x441;
    static final int MOVE = 0x442;
    static final int MOVE_RESP = 0x443;
    static final int LIGHT = 0x450;
    static final int LIGHT_RESP = 0x451;
    static final int FLASH_LIGHT = 0x452;
    static final int FLASH_LIGHT_RESP = 0x453;
    /** PTZ commands. */
    static final int PTZ_GO_TO_PRESET = 12;
    static final int PTZ_SAVE_PRESET = 13;
    static final int PTZ_CALIBRATE = 16;
    /** The pan/tilt range: pan -PAN_RANGE..PAN_RANGE, tilt -TILT_RANGE..TILT_RANGE steps. */
    static final int PAN_RANGE = 160;
    static final int TILT_RANGE = 50;
    /** How long one SD recording lasts. */
    static final long SD_RECORD_MS = 60000;

    /** Sessions that watch its video (asked for the session info), in order of arrival. */
    private final List<CameraServer.Connection> viewers = new ArrayList<>();
    private int maxSessions = 4;
    private final Set<CameraServer.Connection> audioListeners = new HashSet<>();
    private CameraServer.Connection talker;
    private int pan;
    private int tilt;
    private int calibrations;
    private boolean lightOn;
    private boolean flashLightOn;
    /** Door locks it has (1 or 2 are opened by number); one that is not there is refused. */
    private int doorLocks = 2;
    private final int[] doorLockOpened = new int[3];
    private long recordingUntilMs;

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

    // --- events state ---
    /** The recorded events, oldest first. */
    private final List<RecordedEvent> events = new ArrayList<>();
    /** Events per search reply page. */
    private static final int EVENT_PAGE_SIZE = 10;
    /** Bumped to stop the running download / playback; their threads end when it changes. */
    private int downloadRun;
    private boolean downloading;
    private int playbackRun;
    /** The pause between two download packets. */
    private int downloadPacketIntervalMs = 30;

    // --- passwords and Wi-Fi state ---
    static final int SET_VIEW_PASSWORD = 21;
    static final int SET_VIEW_PASSWORD_RESP = 22;
    static final int LIST_WIFI_AP = 27;
    static final int LIST_WIFI_AP_RESP = 28;
    static final int SET_WIFI = 29;
    static final int SET_WIFI_RESP = 30;
    static final int SET_ADMIN_PASSWORD = 49;
    static final int SET_ADMIN_PASSWORD_RESP = 50;
    /** The Wi-Fi networks the camera sees: 36-byte records ssid[32], mode, enctype, signal, status. */
    private final List<byte[]> wifiAps = new ArrayList<>();
    /** At first the first login password. */
    private String adminPassword;
    /** The network SET_WIFI told the camera to join (null before) and its password. */
    private String joinedSsid;
    private String joinedWifiPassword;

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
    private final List<Sensor> sensors = new ArrayList<>();
    private int nextSensorId = 1;
    /** How long until a pairing sensor is heard; -1 = it never is. */
    private long pairingDelayMs = 2000;
    /** Counts the pair requests; a newer one ends the wait of the one before. */
    private int pairingSerial;

    /**
     * A camera with firmware 1.0.0.0, resolution type 0 (16:9), an SD card, USB power, disarmed,
     * event support, its clock at the host's time and no frames sent yet.
     */
    public StandInCamera(String did, String password, String name, String model) {
        this.did = did;
        this.password = password;
        this.adminPassword = password;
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
                session.sendIoctrl(AUTH_RESP, result(ok));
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
                session.sendIoctrl(SET_TIME_RESP, result(ok));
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

            // --- live view requests ---
            case SESSION_INFO:
                session.sendIoctrl(SESSION_INFO_RESP, sessionInfo(session));
                break;
            case AUDIO_START:
            case AUDIO_STOP:
                setAudio(session, type == AUDIO_START);
                session.sendIoctrl(type + 1, result(true));
                break;
            case TALK_START:
                session.sendIoctrl(TALK_START_RESP, result(takeTalk(session)));
                break;
            case TALK_STOP:
                session.sendIoctrl(TALK_STOP_RESP, result(releaseTalk(session)));
                break;
            case PTZ:
                session.sendIoctrl(PTZ_RESP, result(payload.length >= 8 && ptz(le32(payload, 0), le32(payload, 4))));
                break;
            case MOVE:
                session.sendIoctrl(MOVE_RESP, result(payload.length >= 8 && move(le32(payload, 0), le32(payload, 4))));
                break;
            case LIGHT:
            case FLASH_LIGHT:
                session.sendIoctrl(type + 1, result(payload.length >= 1 && switchLight(type == FLASH_LIGHT, payload[0] == 1)));
                break;
            case FLASH_STATUS:
                session.sendIoctrl(FLASH_STATUS_RESP, new byte[] {(byte) (isFlashLightOn() ? 1 : 0)});
                break;
            case DOOR_LOCK: {
                int lock = payload.length >= 1 ? payload[0] : 0;
                session.sendIoctrl(DOOR_LOCK_RESP, new byte[] {(byte) lock, 0, (byte) (openDoorLock(lock) ? 1 : 0)});
                break;
            }
            case STATUS:
                session.sendIoctrl(STATUS_RESP, new byte[] {(byte) sdState()});
                break;
            case SD_RECORD:
                startRecording();
                session.sendIoctrl(SD_RECORD_RESP, new byte[] {(byte) sdState()});
                break;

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
                name = string(payload, 0, Math.min(32, payload.length));
                session.sendIoctrl(NAME_SET_RESP, new byte[] {0});
                break;

            // --- events requests ---
            case LIST_EVENT:
                if (payload.length >= 20) {
                    session.sendIoctrl(LIST_EVENT_RESP, eventPage(le32(payload, 0), le64(payload, 4), le64(payload, 12), EVENT_PAGE_SIZE));
                }
                break;
            case EVENT_TIMELINE:
                if (payload.length >= 20) {
                    session.sendIoctrl(EVENT_TIMELINE_RESP, eventPage(le32(payload, 0), le64(payload, 4), le64(payload, 12), Integer.MAX_VALUE));
                }
                break;
            case EVENT_SNAPSHOT:
                if (payload.length >= 12) {
                    session.sendIoctrl(EVENT_SNAPSHOT_RESP, eventSnapshot(le32(payload, 0), le64(payload, 4)));
                }
                break;
            case REMOVE_EVENT:
                if (payload.length >= 12) {
                    boolean removed = removeEvent(le32(payload, 0), le64(payload, 4));
                    byte[] answer = new byte[16];
                    putLe32(answer, 0, removed ? 0 : -1);
                    putLe32(answer, 4, removed ? 1 : 0);
                    session.sendIoctrl(REMOVE_EVENT_RESP, answer);
                }
                break;
            case REMOVE_EVENTLIST:
                if (payload.length >= 4) {
                    byte[] answer = new byte[8];
                    putLe32(answer, 4, removeAllEvents(le32(payload, 0)));
                    session.sendIoctrl(REMOVE_EVENTLIST_RESP, answer);
                }
                break;
            case DOWNLOAD:
                if (payload.length >= 16) {
                    if (payload[0] == 0) {
                        startDownload(session, le32(payload, 4), le64(payload, 8));
                    } else {
                        stopDownload(session, payload[3] != 0);
                    }
                }
                break;
            case PLAYBACK:
                if (payload.length >= 16) {
                    if (payload[0] == 0) {
                        startPlayback(session, le32(payload, 4), le64(payload, 8));
                    } else {
                        stopPlayback();
                    }
                }
                break;

            // --- passwords and Wi-Fi requests ---
            case SET_VIEW_PASSWORD:
                session.sendIoctrl(SET_VIEW_PASSWORD_RESP, result(setViewPassword(payload)));
                break;
            case SET_ADMIN_PASSWORD:
                session.sendIoctrl(SET_ADMIN_PASSWORD_RESP, result(setAdminPassword(payload)));
                break;
            case LIST_WIFI_AP:
                session.sendIoctrl(LIST_WIFI_AP_RESP, wifiApList());
                break;
            case SET_WIFI:
                session.sendIoctrl(SET_WIFI_RESP, result(joinWifi(payload)));
                break;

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

            default:
                // not a request this camera knows: no answer
                break;
        }
    }

    /**
     * The next video frame for channel 1 (see videoFrame; little-endian). Quality: the START_VIDEO
     * cmd, 0 high .. 3 low.
     */
    byte[] nextFrame(int quality) {
        int number = frameNumber(true);
        long time = cameraTimeMs();
        int[] size = frameSize();
        return videoFrame(jpeg(number, quality, size), size[0], size[1], number, (int) time);
    }

    /** [u32 jpegLength][u16 width][u16 height][u32 number][u32 timestampMs] and the JPEG. */
    private static byte[] videoFrame(byte[] jpeg, int width, int height, int number, int timeMs) {
        byte[] frame = new byte[16 + jpeg.length];
        putLe32(frame, 0, jpeg.length);
        frame[4] = (byte) width;
        frame[5] = (byte) (width >> 8);
        frame[6] = (byte) height;
        frame[7] = (byte) (height >> 8);
        putLe32(frame, 8, number);
        putLe32(frame, 12, timeMs);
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
        return encodeJpeg(image, 0.9f - 0.15f * Math.min(quality, 3));
    }

    /** The image as a baseline JPEG of the given quality (0..1). */
    private static byte[] encodeJpeg(BufferedImage image, float quality) {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality);
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    /** The password this camera logs in with now. */
    public String getPassword() {
        return password;
    }

    // --- live view ---

    /** How many sessions it serves at once; more get reason 3 (full) in the session info. */
    public synchronized void setMaxSessions(int maxSessions) {
        this.maxSessions = maxSessions;
    }

    /** How many door locks it has (0..2). */
    public synchronized void setDoorLocks(int doorLocks) {
        this.doorLocks = doorLocks;
    }

    /** Sessions that play its audio. */
    public synchronized int getAudioListenerCount() {
        audioListeners.removeIf(CameraServer.Connection::isClosing);
        return audioListeners.size();
    }

    /** A session holds its talk channel. */
    public synchronized boolean isTalkTaken() {
        return talker != null && !talker.isClosing();
    }

    /** {pan, tilt} in steps from the centre. */
    public synchronized int[] getPosition() {
        return new int[] {pan, tilt};
    }

    public synchronized int getCalibrationCount() {
        return calibrations;
    }

    public synchronized boolean isLightOn() {
        return lightOn;
    }

    public synchronized boolean isFlashLightOn() {
        return flashLightOn;
    }

    /** How often door lock n (1 or 2) was opened. */
    public synchronized int getDoorLockOpenCount(int n) {
        return doorLockOpened[n];
    }

    /** 0 idle, 1 recording, 3 no card. */
    public synchronized int sdState() {
        if (sdCard != 1) {
            return 3;
        }
        return System.currentTimeMillis() < recordingUntilMs ? 1 : 0;
    }

    /** Records to the SD card for SD_RECORD_MS, if it is idle. */
    private synchronized void startRecording() {
        if (sdState() == 0) {
            recordingUntilMs = System.currentTimeMillis() + SD_RECORD_MS;
        }
    }

    /**
     * Session info: [u32 sessions open][u32 sessions allowed][u32 reason: 0 accepted, 3 full] in
     * 32 bytes. A session that does not fit in maxSessions is told it is full.
     */
    private synchronized byte[] sessionInfo(CameraServer.Connection session) {
        viewers.removeIf(CameraServer.Connection::isClosing);
        if (!viewers.contains(session)) {
            viewers.add(session);
        }
        byte[] info = new byte[32];
        putLe32(info, 0, viewers.size());
        putLe32(info, 4, maxSessions);
        putLe32(info, 8, viewers.indexOf(session) < maxSessions ? 0 : 3);
        return info;
    }

    private synchronized void setAudio(CameraServer.Connection session, boolean on) {
        if (on) {
            audioListeners.add(session);
        } else {
            audioListeners.remove(session);
        }
    }

    /** Gives the talk channel to the session unless another open session holds it. */
    private synchronized boolean takeTalk(CameraServer.Connection session) {
        if (talker != null && talker != session && !talker.isClosing()) {
            return false;
        }
        talker = session;
        return true;
    }

    private synchronized boolean releaseTalk(CameraServer.Connection session) {
        if (talker != session) {
            return false;
        }
        talker = null;
        return true;
    }

    /** 12 go to preset i, 13 save the position as preset i (preset i = the i-th sensor's point), 16 calibrate (back to the centre). */
    private synchronized boolean ptz(int cmd, int i) {
        Sensor sensor = i >= 0 && i < sensors.size() ? sensors.get(i) : null;
        switch (cmd) {
            case PTZ_GO_TO_PRESET:
                if (sensor == null || !sensor.panPointSaved()) {
                    return false;
                }
                pan = sensor.panPoint[0];
                tilt = sensor.panPoint[1];
                return true;
            case PTZ_SAVE_PRESET:
                return sensor != null && savePanPoint(sensor.id);
            case PTZ_CALIBRATE:
                pan = 0;
                tilt = 0;
                calibrations++;
                return true;
            default:
                return false;
        }
    }

    /** Turns by steps: 1 down, 2 up, 3 right, 4 left, within the pan/tilt range. */
    private synchronized boolean move(int dir, int steps) {
        steps = Math.max(0, Math.min(steps, 2 * PAN_RANGE));
        switch (dir) {
            case 1:
                tilt = Math.max(-TILT_RANGE, tilt - steps);
                return true;
            case 2:
                tilt = Math.min(TILT_RANGE, tilt + steps);
                return true;
            case 3:
                pan = Math.min(PAN_RANGE, pan + steps);
                return true;
            case 4:
                pan = Math.max(-PAN_RANGE, pan - steps);
                return true;
            default:
                return false;
        }
    }

    private synchronized boolean switchLight(boolean flash, boolean on) {
        if (flash) {
            flashLightOn = on;
        } else {
            lightOn = on;
        }
        return true;
    }

    /** Opens door lock 1 or 2 if it has it. */
    private synchronized boolean openDoorLock(int lock) {
        if (lock < 1 || lock > doorLocks) {
            return false;
        }
        doorLockOpened[lock]++;
        return true;
    }

    // --- settings ---

    /** -1 unknown, 0 disarmed, 1 armed. */
    public synchronized int getArmStatus() {
        return armStatus;
    }

    /** A copy of the settings block. */
    private synchronized byte[] getSettingsBlock() {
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

    // --- events ---
    static final int DOWNLOAD = 7;
    static final int DOWNLOAD_RESP = 8;
    static final int LIST_EVENT = 10;
    static final int LIST_EVENT_RESP = 11;
    static final int REMOVE_EVENTLIST = 106;
    static final int REMOVE_EVENTLIST_RESP = 107;
    static final int REMOVE_EVENT = 108;
    static final int REMOVE_EVENT_RESP = 109;
    static final int EVENT_TIMELINE = 528;
    static final int EVENT_TIMELINE_RESP = 529;
    static final int EVENT_SNAPSHOT = 534;
    static final int EVENT_SNAPSHOT_RESP = 535;
    static final int PLAYBACK = 0x31A;
    static final int PLAYBACK_RESP = 0x31B;
    private static final int DOWNLOAD_PACKET = 4096;
    private static final int PLAYBACK_FRAME_INTERVAL_MS = 200;

    /** One recorded event: its time (ms since the epoch), type (1..5), channel, length and recording. */
    static final class RecordedEvent {
        final long time;
        final int type;
        final int channel;
        final int durationSec;
        final byte[] content;

        RecordedEvent(long time, int type, int channel, int durationSec, byte[] content) {
            this.time = time;
            this.type = type;
            this.channel = channel;
            this.durationSec = durationSec;
            this.content = content;
        }
    }

    /**
     * Records an event: time in ms since the epoch, type 1 motion .. 5 SD fault, channel, length
     * in seconds, and the recording's bytes (what a download gets; playback shows the JPEG
     * frames found in it). A null content records durationSec frames drawn for the event.
     */
    public void addEvent(long time, int type, int channel, int durationSec, byte[] content) {
        byte[] recording = content != null ? content : recording(time, type, channel, durationSec);
        synchronized (this) {
            events.add(new RecordedEvent(time, type, channel, durationSec, recording));
            events.sort((a, b) -> Long.compare(a.time, b.time));
        }
    }

    /**
     * Records n events on channel 0, one every 30 minutes back from 10 minutes ago (whole
     * seconds), types 1..5 in turn, 5 seconds long, each with drawn frames.
     */
    public void addEvents(int n) {
        long latest = (System.currentTimeMillis() - 10 * 60 * 1000L) / 1000L * 1000L;
        for (int i = 0; i < n; i++) {
            addEvent(latest - i * 30 * 60 * 1000L, 1 + i % 5, 0, 5, null);
        }
    }

    /** The pause between two download packets (30 ms unless set): a slower camera link. */
    public synchronized void setDownloadPacketIntervalMs(int ms) {
        this.downloadPacketIntervalMs = ms;
    }

    /** The times of the recorded events of channel, oldest first. */
    public synchronized List<Long> getEventTimes(int channel) {
        List<Long> times = new ArrayList<>();
        for (RecordedEvent e : events) {
            if (e.channel == channel) {
                times.add(e.time);
            }
        }
        return times;
    }

    /** The recording of the event, or null. */
    public synchronized byte[] getRecording(int channel, long time) {
        RecordedEvent e = findEvent(channel, time);
        return e == null ? null : e.content;
    }

    private synchronized RecordedEvent findEvent(int channel, long time) {
        for (RecordedEvent e : events) {
            if (e.channel == channel && e.time == time) {
                return e;
            }
        }
        return null;
    }

    /**
     * [i32 status][u32 channel][u32 count] and count events [u64 time][u8 type][u8 status 0]
     * [u8 channel][u8 0][u32 duration] of channel within start..end, oldest first, at most max;
     * status 1 when no more follow, else 0.
     */
    private synchronized byte[] eventPage(int channel, long start, long end, int max) {
        List<RecordedEvent> found = new ArrayList<>();
        for (RecordedEvent e : events) {
            if (e.channel == channel && e.time >= start && e.time <= end) {
                found.add(e);
            }
        }
        int count = Math.min(max, found.size());
        byte[] answer = new byte[12 + 16 * count];
        putLe32(answer, 0, count < found.size() ? 0 : 1);
        putLe32(answer, 4, channel);
        putLe32(answer, 8, count);
        for (int i = 0; i < count; i++) {
            RecordedEvent e = found.get(i);
            int off = 12 + 16 * i;
            putLe64(answer, off, e.time);
            answer[off + 8] = (byte) e.type;
            answer[off + 10] = (byte) e.channel;
            putLe32(answer, off + 12, e.durationSec);
        }
        return answer;
    }

    /** [u64 time] and the first JPEG frame of the event's recording (none for an unknown event). */
    private byte[] eventSnapshot(int channel, long time) {
        RecordedEvent e = findEvent(channel, time);
        List<byte[]> frames = e == null ? Collections.emptyList() : jpegFrames(e.content);
        byte[] picture = frames.isEmpty() ? new byte[0] : frames.get(0);
        byte[] answer = new byte[8 + picture.length];
        putLe64(answer, 0, time);
        System.arraycopy(picture, 0, answer, 8, picture.length);
        return answer;
    }

    private synchronized boolean removeEvent(int channel, long time) {
        return events.remove(findEvent(channel, time));
    }

    private synchronized int removeAllEvents(int channel) {
        int before = events.size();
        events.removeIf(e -> e.channel == channel);
        return before - events.size();
    }

    /** [u32 type][u32 value][u32 count][data] */
    private static byte[] progress(int type, int value, int count, byte[] data, int off, int len) {
        byte[] answer = new byte[12 + len];
        putLe32(answer, 0, type);
        putLe32(answer, 4, value);
        putLe32(answer, 8, count);
        System.arraycopy(data, off, answer, 12, len);
        return answer;
    }

    /**
     * Sends the event's recording as a stream of DOWNLOAD_RESP: 16 start (duration, packets),
     * then per packet of DOWNLOAD_PACKET bytes 15 (percent) and 22 (seconds), then 20. An unknown
     * event gives 240, a download already running 241.
     */
    private void startDownload(CameraServer.Connection session, int channel, long time) {
        RecordedEvent e = findEvent(channel, time);
        byte[] none = new byte[0];
        if (e == null) {
            session.sendIoctrl(DOWNLOAD_RESP, progress(240, 0, 0, none, 0, 0));
            return;
        }
        int run;
        int interval;
        synchronized (this) {
            interval = downloadPacketIntervalMs;
            if (downloading) {
                session.sendIoctrl(DOWNLOAD_RESP, progress(241, 0, 0, none, 0, 0));
                return;
            }
            downloading = true;
            run = ++downloadRun;
        }
        Thread t = new Thread(() -> {
            try {
                int packets = (e.content.length + DOWNLOAD_PACKET - 1) / DOWNLOAD_PACKET;
                session.sendIoctrl(DOWNLOAD_RESP, progress(16, e.durationSec, packets, none, 0, 0));
                for (int i = 0; i < packets; i++) {
                    synchronized (this) {
                        if (run != downloadRun) {
                            return;
                        }
                    }
                    int off = i * DOWNLOAD_PACKET;
                    int len = Math.min(DOWNLOAD_PACKET, e.content.length - off);
                    session.sendIoctrl(DOWNLOAD_RESP, progress(15, (i + 1) * 100 / packets, packets, e.content, off, len));
                    session.sendIoctrl(DOWNLOAD_RESP, progress(22, (i + 1) * e.durationSec / packets, packets, none, 0, 0));
                    Thread.sleep(interval);
                }
                synchronized (this) {
                    if (run != downloadRun) {
                        return;
                    }
                }
                session.sendIoctrl(DOWNLOAD_RESP, progress(20, 100, packets, none, 0, 0));
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } finally {
                synchronized (this) {
                    if (run == downloadRun) {
                        downloading = false;
                    }
                }
            }
        }, "standin-download");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the running download; with notify answers 19. */
    private void stopDownload(CameraServer.Connection session, boolean notify) {
        synchronized (this) {
            downloadRun++;
            downloading = false;
        }
        if (notify) {
            session.sendIoctrl(DOWNLOAD_RESP, progress(19, 0, 0, new byte[0], 0, 0));
        }
    }

    /**
     * Plays the event's recording: PLAYBACK_RESP [i32 result (0, or -1 for an unknown event)]
     * [u32 frames], then its JPEG frames on the video channel, one every PLAYBACK_FRAME_INTERVAL_MS.
     */
    private void startPlayback(CameraServer.Connection session, int channel, long time) {
        RecordedEvent e = findEvent(channel, time);
        List<byte[]> frames = e == null ? Collections.emptyList() : jpegFrames(e.content);
        byte[] answer = new byte[8];
        putLe32(answer, 0, e == null ? -1 : 0);
        putLe32(answer, 4, frames.size());
        session.sendIoctrl(PLAYBACK_RESP, answer);
        int run;
        synchronized (this) {
            run = ++playbackRun;
        }
        Thread t = new Thread(() -> {
            for (int i = 0; i < frames.size(); i++) {
                synchronized (this) {
                    if (run != playbackRun) {
                        return;
                    }
                }
                if (!session.sendVideoFrame(videoFrame(frames.get(i), 0, 0, i, i * PLAYBACK_FRAME_INTERVAL_MS))) {
                    return;
                }
                try {
                    Thread.sleep(PLAYBACK_FRAME_INTERVAL_MS);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }, "standin-playback");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void stopPlayback() {
        playbackRun++;
    }

    /** durationSec (at least 1) JPEG frames drawn for the event, one after another (Motion JPEG). */
    private byte[] recording(long time, int type, int channel, int durationSec) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < Math.max(1, durationSec); i++) {
            BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(Color.getHSBColor(type / 6f, 0.6f, 0.5f));
                g.fillRect(0, 0, 320, 180);
                g.setColor(Color.WHITE);
                g.fillRect(i * 320 / Math.max(1, durationSec), 150, 20, 20);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
                g.drawString(name + " ch" + channel + " event " + type, 10, 28);
                g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
                g.drawString(CLOCK.format(Instant.ofEpochMilli(time + i * 1000L)), 10, 50);
            } finally {
                g.dispose();
            }
            out.writeBytes(encodeJpeg(image, 0.75f));
        }
        return out.toByteArray();
    }

    /** The JPEG images (SOI .. EOI) found one after another in data. */
    private static List<byte[]> jpegFrames(byte[] data) {
        List<byte[]> frames = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = data[i + 1] & 0xFF;
            if (marker == 0xD8 && start < 0) {
                start = i;
            } else if (marker == 0xD9 && start >= 0) {
                frames.add(Arrays.copyOfRange(data, start, i + 2));
                start = -1;
            }
        }
        return frames;
    }

    // --- passwords and Wi-Fi ---

    /** The admin password (at first the first login password); SET_ADMIN_PASSWORD changes it. */
    public synchronized String getAdminPassword() {
        return adminPassword;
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

    /** old[32] + new[32]: the new password if old is current and new is not empty, else null. */
    private static String changedPassword(byte[] payload, String current) {
        if (payload.length < 64 || !current.equals(string(payload, 0, 32))) {
            return null;
        }
        String next = string(payload, 32, 32);
        return next.isEmpty() ? null : next;
    }

    /** old[32] + new[32]: the old one must be the login password. */
    private synchronized boolean setViewPassword(byte[] payload) {
        String next = changedPassword(payload, password);
        if (next != null) {
            password = next;
        }
        return next != null;
    }

    /** old[32] + new[32]: the old one must be the admin password. */
    private synchronized boolean setAdminPassword(byte[] payload) {
        String next = changedPassword(payload, adminPassword);
        if (next != null) {
            adminPassword = next;
        }
        return next != null;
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
        /** Where its PTZ point looks {pan, tilt}; null until one is stored. */
        private int[] panPoint;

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
            c.panPoint = panPoint;
            return c;
        }

        /** A PTZ point is stored for it. */
        public boolean panPointSaved() {
            return panPoint != null;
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
    public synchronized List<Sensor> getSensors() {
        List<Sensor> copies = new ArrayList<>();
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
            list[off + 5] = (byte) (sensor.panPointSaved() ? 1 : 0);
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
        sensor.panPoint = new int[] {pan, tilt};
        return true;
    }

    /** A one-byte result: 0 = done, 1 = refused. */
    private static byte[] result(boolean ok) {
        return new byte[] {(byte) (ok ? 0 : 1)};
    }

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

    static void putLe32(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    static int le32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

    private static void putLe64(byte[] b, int off, long v) {
        putLe32(b, off, (int) v);
        putLe32(b, off + 4, (int) (v >>> 32));
    }

    private static long le64(byte[] b, int off) {
        long v = 0;
        for (int i = 7; i >= 0; i--) {
            v = v << 8 | (b[off + i] & 0xFF);
        }
        return v;
    }
}
