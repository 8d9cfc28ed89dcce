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
    /** The recorded events, oldest first. */
    private final java.util.List<RecordedEvent> events = new java.util.ArrayList<>();
    /** Events per search reply page. */
    private int eventPageSize = 10;
    /** Bumped to stop the running download / playback; their threads end when it changes. */
    private int downloadRun;
    private boolean downloading;
    private int playbackRun;
    /** The pause between two download packets. */
    private int downloadPacketIntervalMs = 30;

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

            // --- events requests ---
            case LIST_EVENT:
                if (payload.length >= 20) {
                    session.sendIoctrl(LIST_EVENT_RESP, eventPage(evLe32(payload, 0), le64(payload, 4), le64(payload, 12), eventPageSize));
                }
                break;
            case EVENT_TIMELINE:
                if (payload.length >= 20) {
                    session.sendIoctrl(EVENT_TIMELINE_RESP, eventPage(evLe32(payload, 0), le64(payload, 4), le64(payload, 12), Integer.MAX_VALUE));
                }
                break;
            case EVENT_SNAPSHOT:
                if (payload.length >= 12) {
                    session.sendIoctrl(EVENT_SNAPSHOT_RESP, eventSnapshot(evLe32(payload, 0), le64(payload, 4)));
                }
                break;
            case REMOVE_EVENT:
                if (payload.length >= 12) {
                    boolean removed = removeEvent(evLe32(payload, 0), le64(payload, 4));
                    byte[] answer = new byte[16];
                    putLe32(answer, 0, removed ? 0 : -1);
                    putLe32(answer, 4, removed ? 1 : 0);
                    session.sendIoctrl(REMOVE_EVENT_RESP, answer);
                }
                break;
            case REMOVE_EVENTLIST:
                if (payload.length >= 4) {
                    byte[] answer = new byte[8];
                    putLe32(answer, 4, removeAllEvents(evLe32(payload, 0)));
                    session.sendIoctrl(REMOVE_EVENTLIST_RESP, answer);
                }
                break;
            case DOWNLOAD:
                if (payload.length >= 16) {
                    if (payload[0] == 0) {
                        startDownload(session, evLe32(payload, 4), le64(payload, 8));
                    } else {
                        stopDownload(session, payload[3] != 0);
                    }
                }
                break;
            case PLAYBACK:
                if (payload.length >= 16) {
                    if (payload[0] == 0) {
                        startPlayback(session, evLe32(payload, 4), le64(payload, 8));
                    } else {
                        stopPlayback();
                    }
                }
                break;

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

    /** Events per search reply page (10 unless set). */
    public synchronized void setEventPageSize(int eventPageSize) {
        this.eventPageSize = eventPageSize;
    }

    /** The times of the recorded events of channel, oldest first. */
    public synchronized java.util.List<Long> getEventTimes(int channel) {
        java.util.List<Long> times = new java.util.ArrayList<>();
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
        java.util.List<RecordedEvent> found = new java.util.ArrayList<>();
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
            putLe32(answer, off, (int) e.time);
            putLe32(answer, off + 4, (int) (e.time >>> 32));
            answer[off + 8] = (byte) e.type;
            answer[off + 10] = (byte) e.channel;
            putLe32(answer, off + 12, e.durationSec);
        }
        return answer;
    }

    /** [u64 time] and the first JPEG frame of the event's recording (none for an unknown event). */
    private byte[] eventSnapshot(int channel, long time) {
        RecordedEvent e = findEvent(channel, time);
        java.util.List<byte[]> frames = e == null ? java.util.Collections.emptyList() : jpegFrames(e.content);
        byte[] picture = frames.isEmpty() ? new byte[0] : frames.get(0);
        byte[] answer = new byte[8 + picture.length];
        putLe32(answer, 0, (int) time);
        putLe32(answer, 4, (int) (time >>> 32));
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
        java.util.List<byte[]> frames = e == null ? java.util.Collections.emptyList() : jpegFrames(e.content);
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
                byte[] jpeg = frames.get(i);
                byte[] frame = new byte[16 + jpeg.length];
                putLe32(frame, 0, jpeg.length);
                putLe32(frame, 8, i);
                putLe32(frame, 12, i * PLAYBACK_FRAME_INTERVAL_MS);
                System.arraycopy(jpeg, 0, frame, 16, jpeg.length);
                if (!session.sendVideoFrame(frame)) {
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
            try {
                ImageIO.write(image, "jpeg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return out.toByteArray();
    }

    /** The JPEG images (SOI .. EOI) found one after another in data. */
    static java.util.List<byte[]> jpegFrames(byte[] data) {
        java.util.List<byte[]> frames = new java.util.ArrayList<>();
        int start = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) != 0xFF) {
                continue;
            }
            int marker = data[i + 1] & 0xFF;
            if (marker == 0xD8 && start < 0) {
                start = i;
            } else if (marker == 0xD9 && start >= 0) {
                frames.add(java.util.Arrays.copyOfRange(data, start, i + 2));
                start = -1;
            }
        }
        return frames;
    }

    private static int evLe32(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
    }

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
