/*
 * Models one camera and everything the app asks of it. A Connection object owns the P2P handle and
 * its threads, while the public methods build IOCTRL payloads and send them only through the
 * current connection. Responses come back on the connection thread through dispatch, which updates
 * cached state (device info, settings block, arm state, snapshot, download file), wakes callers
 * blocked in awaitReply and forwards every message to the sinks and the manager's handler.
 * isCurrent fences off a replaced or closed connection, so its late messages neither change
 * connInfo nor reach listeners.
 */
package core.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.atomslabs.sighthd.R;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import app.device.model.DeviceModel;
import core.net.packet.SensorListParser;
import core.net.packet.SessionInfoPacket;
import core.protocol.data.DownloadProgress;
import core.protocol.data.EventFileNames;
import core.protocol.ioctrl.ByteUtil;
import core.protocol.ioctrl.PacketHeader;
import core.protocol.ioctrl.WifiApInfo;

/**
 * One camera, reached by its DID through the P2P SDK (com.p2p.pppp_api).
 *
 * <p>Each connection runs on a thread of its own: it connects, authenticates with the password
 * (user "admin"), and then reads the IOCTRL channel until the session ends; after a successful
 * login a second thread reads the video channel. A failed connect (5005) or a session closed by
 * the camera (5006) is retried after a countdown that posts 5008 with the seconds left each
 * second; a wrong DID (5003), a wrong password (5004) and an uninitialised P2P layer (5007) are
 * not retried. {@link #disconnect} and {@link #reconnect} end the current connection silently.
 *
 * <p>Every status code and every IOCTRL response goes to the registered MessageSinks and to the
 * Handler of the DeviceManager that lists this camera: what = the code or response type, obj =
 * this camera, arg1 = the seconds left for 5008, payload bytes under the bundle key "data". All
 * of it is called or sent from the camera's threads.
 */
public class CameraDevice {
    private static final String TAG = "CameraDevice";

    /**
     * Status codes share the Message.what space with the IOCTRL response types; setStatus also
     * stores each one in connInfo.
     */
    public static final int CONN_CONNECTING = 5001;
    public static final int CONN_WRONG_DID = 5003;
    public static final int CONN_WRONG_PASSWORD = 5004;
    public static final int CONN_FAILED = 5005;
    public static final int CONN_CLOSED = 5006;
    public static final int CONN_NOT_INITIALIZED = 5007;
    /** Countdown to the next connect attempt; arg1 = seconds left. */
    public static final int CONN_COUNTDOWN = 5008;
    public static final int CONN_CONNECTED = 5099;
    /** No snapshot arrived within SNAPSHOT_TIMEOUT_MS of requestSnapshot. */
    public static final int MSG_SNAPSHOT_TIMEOUT = 5214;
    /** A new snapshot is stored (getSnapshot). */
    public static final int MSG_SNAPSHOT_UPDATED = 5216;

    /** Frames decoded to Bitmaps for the frame listeners. */
    public static final int DECODER_SOFTWARE = 0;
    /** Frames drawn onto the Surface given with setSurface. */
    public static final int DECODER_HARDWARE = 1;

    // IOCTRL types of the wire spec; a response is its request + 1
    static final int IOCTRL_AUTH = 0x1;
    static final int IOCTRL_AUTH_RESP = 0x2;
    static final int IOCTRL_DEVINFO = 0x5;
    static final int IOCTRL_DEVINFO_RESP = 0x6;
    static final int IOCTRL_START_VIDEO = 0x300;
    static final int IOCTRL_STOP_VIDEO = 0x302;
    static final int IOCTRL_SNAPSHOT = 0x310;
    static final int IOCTRL_SNAPSHOT_RESP = 0x311;
    static final int IOCTRL_SET_TIME = 0x320;

    /**
     * Channels of the P2P session: IOCTRL requests and responses go on 0 and video frames on 1.
     * Audio is only measured, by getAudioFifoSize.
     */
    private static final byte CHANNEL_IOCTRL = 0;
    private static final byte CHANNEL_VIDEO = 1;
    private static final byte CHANNEL_AUDIO = 2;
    /**
     * Each video frame starts with a 16-byte header. Bytes 0..3 hold the JPEG length
     * (ByteUtil.readInt), and bytes 4..7 hold width and height as little-endian 16-bit values.
     */
    private static final int VIDEO_HEADER_SIZE = 16;
    /**
     * 8 << 20 is 8 MiB. Any IOCTRL or frame length above it is treated as a broken stream and ends
     * the reader.
     */
    private static final int MAX_PAYLOAD = 8 << 20;
    /**
     * Each PPPP_Read waits at most 500 ms, so a reader notices closed within about half a second.
     */
    private static final int READ_TIMEOUT_MS = 500;
    /**
     * The login answer must arrive within 10 s of the connect. Otherwise the header read times
     * out, and the attempt ends as 5005 and is retried.
     */
    private static final int AUTH_TIMEOUT_MS = 10000;
    private static final int SNAPSHOT_TIMEOUT_MS = 5000;
    /** The n-th failed attempt in a row waits n * RETRY_SECONDS, at most MAX_RETRY_SECONDS. */
    private static final int RETRY_SECONDS = 10;
    private static final int MAX_RETRY_SECONDS = 60;
    /**
     * "ABC-123456-DEFGH" matches, and lower case is accepted too. Text with blanks or a fourth
     * part does not match.
     */
    private static final Pattern DID_PATTERN = Pattern.compile("[A-Za-z]+-[0-9]+-[A-Za-z]+");

    /** The init string the P2P layer runs with; null while it is not initialised. */
    private static String initParams;

    private final Context context;
    /**
     * These volatile fields are read by the connection threads; password, for one, is read in
     * authPayload at each login.
     */
    private volatile String did = "";
    private volatile String name = "";
    private volatile String password = "";
    private long dbId = -1;

    /** The connection status: 0 before the first connect, then 5001..5099. */
    public volatile int connInfo;
    /** Name and DID, for log lines. */
    public String deviceLabel = "";
    /** Set while a live view shows this camera. */
    public volatile boolean enterLiveView;
    /** Set for a camera just added by the wizard: it gets the push token once connected. */
    public boolean sendToken;

    /** The DeviceManager's handler while the manager lists this camera. */
    volatile Handler handler;
    /**
     * Copy-on-write lists let post and deliverFrame iterate on the camera's threads while screens
     * register and unregister, without locks and without ConcurrentModificationException.
     */
    private final List<MessageSink> sinks = new CopyOnWriteArrayList<>();
    private final List<FrameListener> frameListeners = new CopyOnWriteArrayList<>();

    /**
     * Replaced as a whole on every connect, reconnect and disconnect. Readers copy it to a local
     * first, so a concurrent swap cannot turn it null between the check and the use.
     */
    private volatile Connection connection;
    /**
     * Replaced by each DEVINFO response rather than changed in place; it starts with DeviceInfo's
     * defaults.
     */
    private volatile DeviceInfo info;
    /**
     * Reset by a successful login, setPassword and resetConnectCounts.
     */
    private volatile int wrongPasswordCount;
    /** Failed attempts in a row; sets the retry countdown. */
    private volatile int attempts;

    private volatile Bitmap snapshot;
    /**
     * Guarded by this (the synchronized setSnapshot and getBlurredSnapshot). blurredRadius records
     * the radius the copy was built with.
     */
    private Bitmap blurred;
    private int blurredRadius;
    /** Guards replies: the last response of each type a caller waits for. */
    private final Object replyLock = new Object();
    /**
     * Holds one response per awaited type, and a later response of the same type replaces one not
     * yet taken. Guarded by replyLock.
     */
    private final Map<Integer, byte[]> replies = new HashMap<>();

    /**
     * The stream's intent survives reconnects: after a login, dispatch sends START_VIDEO again
     * while streaming is set and paused is not.
     */
    private volatile boolean streaming;
    private volatile boolean paused;
    private volatile int videoChannel;
    private volatile int videoCmd;
    private volatile int decoderType = DECODER_SOFTWARE;
    private volatile Surface surface;
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;

    /**
     * Counts every byte readFully takes from any channel, IOCTRL and video alike.
     */
    private final AtomicLong receivedBytes = new AtomicLong();
    /** Guards the net speed window below. */
    private final Object speedLock = new Object();
    /**
     * windowStartMs 0 means that no speed window has started yet.
     */
    private long windowStartMs;
    private long windowBytes;
    private long netSpeed;

    /** An empty camera: no DID, name or password yet. */
    public CameraDevice(Context context) {
        // The application context is kept when there is one, so this long-lived object holds no
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.info = new DeviceInfo(this.context);
    }

    /** A camera with this DID. */
    public static CameraDevice create(Context context, String did) {
        CameraDevice device = new CameraDevice(context);
        device.setDid(did);
        return device;
    }

    /**
     * (Re)initialises the P2P layer with "host:port" of the camera server: closes every open
     * session, then initialises. Returns the SDK's result (0 = done).
     */
    public static synchronized int init(String p2pInitString) {
        // Deinitialising first drops the sessions of every camera, not only this one's, because
        // the P2P layer and initParams are shared statics.
        PPPP_APIs.PPPP_DeInitialize();
        int ret = PPPP_APIs.PPPP_Initialize(p2pInitString.getBytes(StandardCharsets.UTF_8));
        // A failed init clears initParams, so the next initOnce re-initialises instead of relying
        // on a failed layer.
        initParams = ret == PPPP_APIs.ERROR_PPPP_SUCCESSFUL ? p2pInitString : null;
        Log.i(TAG, "init(" + p2pInitString + ") = " + ret);
        return ret;
    }

    /**
     * Initialises the P2P layer unless it already runs with this init string (then 0); with
     * another string it re-initialises (init).
     */
    static synchronized int initOnce(String p2pInitString) {
        // With the same string as the last successful init, PPPP_Initialize is called again and
        // "already initialised" counts as success, so sessions stay open. Any other result falls
        // through to a full init, which closes them.
        if (p2pInitString.equals(initParams)) {
            int ret = PPPP_APIs.PPPP_Initialize(p2pInitString.getBytes(StandardCharsets.UTF_8));
            if (ret == PPPP_APIs.ERROR_PPPP_SUCCESSFUL || ret == PPPP_APIs.ERROR_PPPP_ALREADY_INITIALIZED) {
                return PPPP_APIs.ERROR_PPPP_SUCCESSFUL;
            }
        }
        return init(p2pInitString);
    }

    /** The root of the shared storage, where the app keeps its folder. */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** True for a plain DID (PREFIX-NUMBER-CHECK), false for anything else, e.g. Base64v2 text. */
    public static boolean isPlainUid(String text) {
        return text != null && DID_PATTERN.matcher(text).matches();
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
        // setDid keeps deviceId equal to the DID.
        this.deviceId = did;
        updateLabel();
    }

    /** The name saved in the app (the camera's own name is getInfo().getName()). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        updateLabel();
    }

    public String getPassword() {
        return password;
    }

    /** The password for the next login; clears the wrong-password count. */
    public void setPassword(String password) {
        this.password = password;
        // A new password starts a fresh count, so getWrongPasswordCount counts refusals of this
        // password only.
        wrongPasswordCount = 0;
    }

    /** The DeviceDb row id, -1 while not saved. */
    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    /** The log label and the status code. */
    public String getDebugName() {
        return deviceLabel + " [" + connInfo + "]";
    }

    /** What the camera reported after the last login; "unknown" values before that. */
    public DeviceInfo getInfo() {
        return info;
    }

    /** The same object as getInfo(). */
    public DeviceInfo getDeviceInfo() {
        return info;
    }

    /** The capabilities of the model the camera reported (id 0 until it has). */
    public DeviceModel getModel() {
        return info.getModel();
    }

    public int getConnectStatus() {
        return connInfo;
    }

    /** The P2P session is open (the login may still be running). */
    public boolean isConnected() {
        Connection c = connection;
        return c != null && c.open;
    }

    /** The camera accepted the password on the open session. */
    public boolean isAuthorized() {
        Connection c = connection;
        return c != null && c.open && c.authorized;
    }

    /** The IOCTRL reader of the session is running. */
    public boolean isRecvIoCtrlAlive() {
        Connection c = connection;
        return c != null && c.open && !c.closed;
    }

    /** A camera on battery power whose session has closed: it sleeps to save power. */
    public boolean isStandby() {
        // Relies on connInfo being 5006, which disconnect also sets, so a battery camera the app
        // disconnected counts as standby too. Before the first DEVINFO, powerMode is DeviceInfo's
        // default.
        return info.powerMode == 0 && connInfo == CONN_CLOSED;
    }

    /** 0 = direct P2P, 1 = relay, -1 = no session. */
    public int getConnectionMode() {
        Connection c = connection;
        // Reading connection once into c keeps the handle and the check on the same connection.
        int handle = c == null ? -1 : c.handle;
        if (handle < 0) {
            return -1;
        }
        st_PPPP_Session session = new st_PPPP_Session();
        // PPPP_Check fills the session struct; any error gives -1, as when there is no session.
        return PPPP_APIs.PPPP_Check(handle, session) == PPPP_APIs.ERROR_PPPP_SUCCESSFUL ? session.mode : -1;
    }

    /** Logins refused since the last successful one or the last setPassword. */
    public int getWrongPasswordCount() {
        return wrongPasswordCount;
    }

    /** 0 = the camera records no events. */
    public int getEventSupport() {
        return info.eventSupport;
    }

    /** -1 unknown, 0 disarmed, 1 armed. */
    public int getArmStatus() {
        return info.armStatus;
    }

    /** 1 USB, 0 battery, -1 unknown. */
    public int getPowerMode() {
        return info.powerMode;
    }

    public boolean isBatteryPowered() {
        return info.powerMode == 0;
    }

    public boolean hasSdCard() {
        return info.sdCard;
    }

    /** Logged in: a live view can start. */
    public boolean isReadyForLiveView() {
        // connInfo alone is not enough, since setConnectStatus and setConnected set it without a
        // session.
        return connInfo == CONN_CONNECTED && isAuthorized();
    }

    /** A video stream was started and not stopped (it may be paused). */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Connects unless a connection is running (connecting, connected or counting down). With
     * waitSeconds > 0 it first counts down that long, posting 5008.
     */
    public synchronized void connect(int waitSeconds) {
        Connection c = connection;
        // A connection that is counting down or retrying also counts as running, so connect(n)
        // during a countdown does not shorten it.
        if (c != null && c.isRunning()) {
            return;
        }
        // startConnection stores the new connection in the field before its thread starts, so
        // isCurrent is true from its first status on.
        startConnection(waitSeconds, false);
    }

    /**
     * Ends the current connection and connects again. A background reconnect posts no 5001, so
     * the screens keep the last status until the outcome.
     */
    public synchronized void reconnect(boolean background) {
        // Closing first marks the old connection closed, and replacing the field makes isCurrent
        // false for it, so its thread posts nothing more.
        closeConnection();
        startConnection(0, background);
    }

    /** Closes the session and stops retrying, without posting; the status becomes 5006. */
    public synchronized void disconnect() {
        closeConnection();
        // closeConnection posts nothing, so screens see 5006 only by reading connInfo, or through
        // disconnect(false).
        connInfo = CONN_CLOSED;
    }

    private void closeConnection() {
        // Clearing the field before close makes the old connection non-current at once, so
        // isCurrent drops any status it would post while shutting down.
        Connection old = connection;
        connection = null;
        if (old != null) {
            old.close();
        }
    }

    /** Clears the failed-attempt count, so the next retry waits the shortest time. */
    void resetAttempts() {
        attempts = 0;
    }

    private void startConnection(int waitSeconds, boolean background) {
        // The field is set before start, so the thread's first setStatus already finds its
        // connection current.
        Connection c = new Connection(waitSeconds, background);
        connection = c;
        c.thread.start();
    }

    /** Sets the camera clock (SET_TIME). */
    public void syncTime(long epochSeconds) {
        // [u64 epoch seconds], in ByteUtil's byte order.
        byte[] payload = new byte[8];
        ByteUtil.writeLong(payload, 0, epochSeconds);
        send(IOCTRL_SET_TIME, payload);
    }

    /**
     * Asks the camera for a picture and waits for it (call it off the main thread). The picture
     * becomes getSnapshot() and 5216 is posted; after SNAPSHOT_TIMEOUT_MS without it, 5214.
     *
     * @return true when a picture arrived
     */
    public boolean requestSnapshot() {
        // isAuthorized is checked first, so an unauthorised session sends nothing. sendExpecting
        // drops any earlier snapshot reply, so the wait below ends only with a reply that came
        // after this send.
        if (!isAuthorized() || !sendExpecting(IOCTRL_SNAPSHOT, null, IOCTRL_SNAPSHOT_RESP)) {
            Log.w(TAG, "requestSnapshot, " + deviceLabel + " not logged in");
            return false;
        }
        // dispatch stores the decoded picture before onReply, so getSnapshot already has it when
        // this returns true. A reply whose bytes cannot be decoded also ends the wait with true,
        // and the previous snapshot then stays.
        if (awaitReply(IOCTRL_SNAPSHOT_RESP, SNAPSHOT_TIMEOUT_MS) != null) {
            return true;
        }
        post(MSG_SNAPSHOT_TIMEOUT, 0, 0);
        return false;
    }

    /** The last picture from requestSnapshot or setSnapshot, or null. */
    public Bitmap getSnapshot() {
        return snapshot;
    }

    public synchronized void setSnapshot(Bitmap bitmap) {
        // Clearing blurred makes the next getBlurredSnapshot rebuild from the new picture.
        snapshot = bitmap;
        blurred = null;
    }

    /**
     * A blurred copy of the snapshot (null without one): shrunk by radius / 2 and scaled back up
     * with filtering. The copy is kept until the snapshot changes.
     */
    public synchronized Bitmap getBlurredSnapshot(int radius) {
        Bitmap source = snapshot;
        if (source == null) {
            return null;
        }
        // The cache holds one radius only, so alternating between two radii rebuilds it on every
        // call.
        if (blurred == null || blurredRadius != radius) {
            // Radius 8 gives factor 4: a 640 x 480 snapshot shrinks to 160 x 120 and is scaled
            // back to 640 x 480. Radius 0 or 1 gives factor 1, a plain filtered copy. Each side is
            // kept at 1 pixel or more.
            int factor = Math.max(1, radius / 2);
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / factor),
                    Math.max(1, source.getHeight() / factor), true);
            blurred = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
            blurredRadius = radius;
        }
        return blurred;
    }

    /**
     * Starts the video: START_VIDEO with channel and cmd (stream quality, 0 high .. 3 low), now
     * or as soon as the camera is logged in, and again after each reconnect until stopVideo.
     * playState, netSpeed and getAudioType are not part of the camera's request and are not used.
     * The stream's first frame posts its size (MSG_RESOLUTION) for the view that started it.
     */
    public void startVideo(int channel, int cmd, byte playState, long netSpeed, boolean getAudioType) {
        videoChannel = channel;
        videoCmd = cmd;
        // Resetting the known size makes the stream's first frame differ from it, so onVideoFrame
        // posts MSG_RESOLUTION even when the size is unchanged.
        videoWidth = 0;
        videoHeight = 0;
        paused = false;
        // Set before sending: while the camera is not logged in, sendStartVideo sends nothing, and
        // dispatch sends START_VIDEO after the login instead.
        streaming = true;
        sendStartVideo();
    }

    /** Stops the video (STOP_VIDEO); the frame listeners get onDataEnd. */
    public void stopVideo() {
        // Only a running stream is stopped, so a second stopVideo neither sends STOP_VIDEO nor
        // calls onDataEnd again.
        if (!streaming) {
            return;
        }
        streaming = false;
        paused = false;
        send(IOCTRL_STOP_VIDEO, null);
        notifyDataEnd();
    }

    /** What the list screen calls stopVideo. */
    public void stopStream() {
        stopVideo();
    }

    /** Stops the frames (STOP_VIDEO) but keeps the stream's settings for resumeVideo. */
    public void pauseVideo() {
        if (streaming && !paused) {
            paused = true;
            // Frames still in flight after STOP_VIDEO are dropped by readVideo, which delivers
            // only while streaming is set and paused is not.
            send(IOCTRL_STOP_VIDEO, null);
        }
    }

    public void resumeVideo() {
        if (streaming && paused) {
            paused = false;
            sendStartVideo();
        }
    }

    /** Sets the stream quality (the START_VIDEO cmd) and asks a running stream for it. */
    public void setStreamMode(int mode) {
        videoCmd = mode;
        // While paused the mode is only stored, and resumeVideo sends it later.
        if (streaming && !paused) {
            sendStartVideo();
        }
    }

    private void sendStartVideo() {
        if (isAuthorized()) {
            // Payload [u8 channel][u8 cmd]; values above 255 keep their low byte. The session-info
            // request that follows makes the camera answer 101, which dispatch posts as
            // MSG_SESSION_INFO.
            send(IOCTRL_START_VIDEO, new byte[] {(byte) videoChannel, (byte) videoCmd});
            send(IOCTRL_SESSION_INFO, null);
        }
    }

    /** Bytes received from the camera since this object was made. */
    public long getReceivedBytes() {
        return receivedBytes.get();
    }

    /** Bytes per second received over the last second. */
    public long getNetSpeed() {
        synchronized (speedLock) {
            // countReceived runs only when bytes arrive, so a window started more than 2 s ago
            // means no data is flowing, and 0 is given instead of the last value.
            return System.currentTimeMillis() - windowStartMs > 2000 ? 0 : netSpeed;
        }
    }

    /** Video bytes received by the P2P layer and not read yet. */
    public int getVideoFifoSize() {
        return unread(CHANNEL_VIDEO);
    }

    /** Audio bytes received by the P2P layer and not read yet. */
    public int getAudioFifoSize() {
        return unread(CHANNEL_AUDIO);
    }

    private int unread(byte channel) {
        Connection c = connection;
        int handle = c == null ? -1 : c.handle;
        int[] write = new int[1];
        int[] read = new int[1];
        // Without a session, or on any error of PPPP_Check_Buffer, the size is 0.
        if (handle < 0 || PPPP_APIs.PPPP_Check_Buffer(handle, channel, write, read) != 0) {
            return 0;
        }
        return read[0];
    }

    /** DECODER_SOFTWARE or DECODER_HARDWARE. */
    public void setDecoderType(int type) {
        decoderType = type;
    }

    public boolean isHwDecode() {
        return decoderType == DECODER_HARDWARE;
    }

    /** The Surface that hardware decoding draws each frame onto, scaled to width x height. */
    public void setSurface(Surface surface, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.surface = surface;
    }

    public void registerListener(MessageSink sink) {
        // A listener registered twice is kept once, so it gets each message once and one
        // unregister call removes it.
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void registerListener(FrameListener listener) {
        if (!frameListeners.contains(listener)) {
            frameListeners.add(listener);
        }
    }

    public void unregisterListener(MessageSink sink) {
        sinks.remove(sink);
    }

    public void unregisterListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    // --- main screen ---
    /** The new password of the change the camera has not answered yet. */
    private volatile String pendingPassword;

    /**
     * Asks the camera to change its password from old to new (sendPasswords). When the camera
     * reports the change (message 22, byte 0 = 0), the new password becomes this camera's and is
     * saved in DeviceDb.
     */
    public void changePassword(byte[] oldPassword, byte[] newPassword) {
        // Stored before sending so the reply, handled on the connection thread, finds it. It is
        // cut to 32 bytes like the payload's new-password field.
        pendingPassword = new String(newPassword, 0, Math.min(newPassword.length, 32), StandardCharsets.UTF_8);
        // Nothing was sent, so no reply will come, and the pending value is cleared.
        if (!sendPasswords(oldPassword, newPassword)) {
            pendingPassword = null;
            Log.w(TAG, "changePassword, " + deviceLabel + " not connected");
        }
    }

    /** The camera's password was changed: keep and save the new one. */
    private void passwordChanged(byte[] reply) {
        String changed = pendingPassword;
        pendingPassword = null;
        // A reply with no pending change, or with a non-zero result byte, leaves the stored
        // password as it is.
        if (changed == null || reply.length < 1 || reply[0] != 0) {
            return;
        }
        setPassword(changed);
        // commit writes DeviceDb only when the camera has a row (dbId >= 0).
        commit();
    }

    /** A camera of the Ov series (an OvCameraDevice). */
    public boolean isOvSeries() {
        return this instanceof OvCameraDevice;
    }

    /** The camera can be bound to the user's cloud account: the Ov series can. */
    public boolean isCloudCapable() {
        return isOvSeries();
    }

    /** Sets the status code the list shows until the camera posts the next one. */
    public void setConnectStatus(int status) {
        connInfo = status;
    }

    /** Starts a low-quality stream drawn onto the Surface given with setSurface (the list's preview). */
    public void startTexturePreview() {
        setDecoderType(DECODER_HARDWARE);
        // Channel 1 with cmd 3, the lowest quality on startVideo's scale; the other arguments are
        // unused there.
        startVideo(1, 3, (byte) 0, 0, false);
    }

    /** Until then (System.currentTimeMillis) the camera waits in remote mode (setRemoteModeCountdown). */
    private volatile long remoteModeUntil;

    /**
     * The camera restarts into remote mode: the session ends, and the camera is connected again
     * after ms milliseconds, counting down (5008) meanwhile.
     */
    public synchronized void setRemoteModeCountdown(int ms) {
        // isInRemoteMode is true until remoteModeUntil. ms 30000 gives a countdown of 30 posts of
        // 5008 before the connect.
        remoteModeUntil = System.currentTimeMillis() + ms;
        closeConnection();
        // ms / 1000 truncates: 2500 ms counts down 2 seconds while isInRemoteMode lasts 2.5, and
        // anything below 1000 connects at once.
        startConnection(Math.max(0, ms / 1000), false);
    }

    /** Counting down the wait of setRemoteModeCountdown, which DeviceManager.reconnectAll leaves alone. */
    boolean isInRemoteMode() {
        return System.currentTimeMillis() < remoteModeUntil;
    }

    // --- live view ---

    // IOCTRL types of live view; a response is its request + 1
    static final int IOCTRL_SESSION_INFO = 100;
    static final int IOCTRL_SESSION_INFO_RESP = 101;
    static final int IOCTRL_DOOR_LOCK = 142;
    static final int IOCTRL_FLASH_STATUS = 192;
    /** Asks for the SD state; the response [u8 state] is posted as MSG_SD_STATE. */
    static final int IOCTRL_STATUS = 5113;
    static final int IOCTRL_STATUS_RESP = 5114;
    static final int IOCTRL_SD_RECORD = 0x410;
    static final int IOCTRL_SD_RECORD_RESP = 0x411;
    static final int IOCTRL_AUDIO_START = 0x420;
    static final int IOCTRL_AUDIO_STOP = 0x422;
    static final int IOCTRL_TALK_START = 0x430;
    static final int IOCTRL_TALK_START_RESP = 0x431;
    static final int IOCTRL_TALK_STOP = 0x432;
    static final int IOCTRL_PTZ = 0x440;
    static final int IOCTRL_PTZ_RESP = 0x441;
    static final int IOCTRL_MOVE = 0x442;
    static final int IOCTRL_LIGHT = 0x450;
    static final int IOCTRL_LIGHT_RESP = 0x451;
    static final int IOCTRL_FLASH_LIGHT = 0x452;
    static final int IOCTRL_FLASH_LIGHT_RESP = 0x453;

    /** Session info: arg1 = sessions open on the camera, arg2 = connection mode (0 direct, 1 relay). */
    public static final int MSG_SESSION_INFO = 5111;
    /** The video's size changed: arg1 = width, arg2 = height. */
    public static final int MSG_RESOLUTION = 5112;
    /** The camera's SD state, in arg2: 0 idle, 1 recording, 2 formatting, 3 no card. */
    public static final int MSG_SD_STATE = 5114;
    /** One video frame arrived. */
    public static final int MSG_FRAME_RECEIVED = 5115;
    /** startTalk: another session of the camera holds its talk channel. */
    public static final int TALK_BUSY = -6004;
    /**
     * Each blocking request waits up to 3 s for its response. Callers then report no answer (-1).
     */
    private static final int REPLY_TIMEOUT_MS = 3000;

    /** Set by a swipe while a move is being sent (ZoomController). */
    public volatile boolean moving;
    private volatile int videoWidth;
    private volatile int videoHeight;

    /** Starts the camera's audio (AUDIO_START). */
    public void startAudio() {
        send(IOCTRL_AUDIO_START, null);
    }

    /** Stops the camera's audio (AUDIO_STOP). */
    public void stopAudio() {
        send(IOCTRL_AUDIO_STOP, null);
    }

    /** Whether the audio received is played: no audio is played here, so the flag has no effect. */
    public void setAudioEnabled(boolean enabled) {
    }

    /**
     * Takes the camera's talk channel (waits for the answer; call it off the main thread where it
     * matters). Returns 0, TALK_BUSY when another session holds it, -1 without an answer.
     */
    public int startTalk() {
        // Blocks the calling thread for up to REPLY_TIMEOUT_MS.
        byte[] reply = request(IOCTRL_TALK_START, null, IOCTRL_TALK_START_RESP);
        if (reply == null || reply.length < 1) {
            return -1;
        }
        // Any non-zero result byte is taken as busy.
        return reply[0] == 0 ? 0 : TALK_BUSY;
    }

    /** Gives the talk channel back. */
    public void stopTalk() {
        send(IOCTRL_TALK_STOP, null);
    }

    /**
     * A PTZ command: 12 go to preset arg, 13 save preset arg, 16 calibrate. Waits for the answer:
     * 1 done, 0 refused, -1 no answer.
     */
    public int sendPtzCommand(int cmd, int arg) {
        // [u32 cmd][u32 arg], written by ByteUtil.
        byte[] payload = new byte[8];
        ByteUtil.writeInt(payload, 0, cmd);
        ByteUtil.writeInt(payload, 4, arg);
        byte[] reply = request(IOCTRL_PTZ, payload, IOCTRL_PTZ_RESP);
        if (reply == null || reply.length < 1) {
            return -1;
        }
        // The camera's 0 means done and maps to 1 here, unlike switchResult, where 0 stays 0.
        return reply[0] == 0 ? 1 : 0;
    }

    /** Turns the camera by steps in a direction: 1 down, 2 up, 3 right, 4 left. */
    public void move(int dir, int steps) {
        byte[] payload = new byte[8];
        ByteUtil.writeInt(payload, 0, dir);
        ByteUtil.writeInt(payload, 4, steps);
        send(IOCTRL_MOVE, payload);
    }

    /** Switches the light; waits for the answer: 0 done, -1 refused or no answer. */
    public int switchLight(boolean on) {
        return switchResult(request(IOCTRL_LIGHT, new byte[] {(byte) (on ? 1 : 0)}, IOCTRL_LIGHT_RESP));
    }

    /** Switches the flash light; waits for the answer: 0 done, -1 refused or no answer. */
    public int switchFlashLight(boolean on) {
        return switchResult(request(IOCTRL_FLASH_LIGHT, new byte[] {(byte) (on ? 1 : 0)}, IOCTRL_FLASH_LIGHT_RESP));
    }

    private static int switchResult(byte[] reply) {
        // A missing or empty reply gives -1, the same as a refusal.
        return reply != null && reply.length >= 1 && reply[0] == 0 ? 0 : -1;
    }

    /** Asks for the flash light's state; the answer comes as 193 (FlashStatus). */
    public void requestFlashStatus() {
        send(IOCTRL_FLASH_STATUS, null);
    }

    /** Opens door lock 1 or 2; the answer comes as 143 (byte 2: 0 rejected, 1 granted). */
    public void openDoorLock(int lock) {
        send(IOCTRL_DOOR_LOCK, new byte[] {(byte) lock});
    }

    /** Starts recording to the camera's SD card; the new SD state comes as MSG_SD_STATE. */
    public void startSdRecording() {
        send(IOCTRL_SD_RECORD, null);
    }

    /** Asks for the camera's SD state; it comes as MSG_SD_STATE. */
    public void queryStatus() {
        send(IOCTRL_STATUS, null);
    }

    /** The Surface of a renderer that draws the frames (the spherical player): hardware decoding onto it. */
    public void setDecodeSurface(Surface surface) {
        setSurface(surface, 0, 0);
        // Width and height of 0 make draw use the canvas's own size.
        decoderType = DECODER_HARDWARE;
    }

    /** The frame header's size (posts MSG_RESOLUTION on a stream's first frame and on a change) and MSG_FRAME_RECEIVED. */
    private void onVideoFrame(byte[] head) {
        // Header bytes 4..7 = 80 07 38 04 give width 0x0780 = 1920 and height 0x0438 = 1080.
        int w = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
        int h = (head[6] & 0xFF) | (head[7] & 0xFF) << 8;
        // Only a change is posted (startVideo's reset makes the first frame one).
        // MSG_FRAME_RECEIVED goes out for every frame.
        if (w != videoWidth || h != videoHeight) {
            videoWidth = w;
            videoHeight = h;
            post(MSG_RESOLUTION, w, h);
        }
        post(MSG_FRAME_RECEIVED, 0, 0);
    }

    /** Sends a request and waits up to REPLY_TIMEOUT_MS for its response; null without one. */
    private byte[] request(int type, byte[] payload, int replyType) {
        // When the request cannot be sent, null is returned at once without waiting.
        return sendExpecting(type, payload, replyType) ? awaitReply(replyType, REPLY_TIMEOUT_MS) : null;
    }

    /** Forgets an earlier response of replyType and sends the request; false when not sent. */
    private boolean sendExpecting(int type, byte[] payload, int replyType) {
        synchronized (replyLock) {
            // Removing an earlier response first keeps it from being taken as this call's answer.
            replies.remove(replyType);
        }
        return send(type, payload);
    }

    /** Waits up to timeoutMs for a response of replyType (see sendExpecting); null without one. */
    private byte[] awaitReply(int replyType, int timeoutMs) {
        // wait can return early, woken by notifyAll for another type or spuriously. The time left
        // is therefore recomputed from the deadline, and waiting resumes until the type arrives or
        // the time is up.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (replyLock) {
            long left = timeoutMs;
            while (!replies.containsKey(replyType) && left > 0) {
                try {
                    replyLock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the call returns null as
                    // if it had timed out.
                    Thread.currentThread().interrupt();
                    return null;
                }
                left = deadline - System.currentTimeMillis();
            }
            // remove takes the reply away, so if two callers wait for the same type, only the
            // first to run gets it.
            return replies.remove(replyType);
        }
    }

    private void onReply(int type, byte[] payload) {
        synchronized (replyLock) {
            // Stored under the lock. notifyAll wakes every waiter, and each checks for its own
            // type.
            replies.put(type, payload);
            replyLock.notifyAll();
        }
    }

    // --- settings ---
    static final int IOCTRL_SETTINGS_GET = 17;
    static final int IOCTRL_SETTINGS_GET_RESP = 18;
    static final int IOCTRL_ARM_GET = 188;
    static final int IOCTRL_ARM_GET_RESP = 189;
    static final int IOCTRL_SETTINGS_SET = 0x740;
    static final int IOCTRL_SETTINGS_SET_RESP = 0x741;
    static final int IOCTRL_ARM_SET = 0x742;
    /** Reply to arm/disarm: [u8 result, 0 = done][s8 arm state]. */
    public static final int IOCTRL_ARM_SET_RESP = 0x743;
    static final int IOCTRL_NAME_SET = 0x744;

    /**
     * Offsets in the settings block (reply 18, SET_SETTINGS and its reply): one byte each, the
     * light settings and the lighting schedule eight bytes each.
     */
    public static final int SETTING_EMAIL_ALERT = 0;
    public static final int SETTING_EVENT_NOTIFY = 1;
    /** Bit 0 advanced settings, bit 1 email alert (read only). */
    private static final int SETTING_CAPABILITIES = 2;
    public static final int SETTING_DETECT_MODE = 3;
    public static final int SETTING_MOTION_DAY = 4;
    public static final int SETTING_MOTION_NIGHT = 5;
    public static final int SETTING_IPD_SENSITIVITY = 6;
    /** function, colour, lux, sensitivity, intensity %, hours, minutes, seconds. */
    public static final int SETTING_LIGHT = 7;
    /** on enabled, on hour, on minute, on weekdays, off enabled, off hour, off minute, off weekdays. */
    public static final int SETTING_SCHEDULE = 15;
    /**
     * 23 bytes: 7 single bytes (offsets 0..6), 8 light bytes (7..14) and 8 schedule bytes
     * (15..22).
     */
    private static final int SETTINGS_SIZE = 23;

    /** The camera's settings block as it last reported it (all 0 before reply 18). */
    private final byte[] settingsBlock = new byte[SETTINGS_SIZE];
    /** -1 unknown, 0 disarmed, 1 armed: from replies 189 and SET_ARM_RESP. */
    private volatile int settingsArmState = -1;

    /** Upper case, without surrounding blanks. */
    public static String normalizeDid(String did) {
        // " abc-123456-defgh " becomes "ABC-123456-DEFGH". Locale.ROOT keeps the case mapping
        // independent of the phone's language.
        return did == null ? null : did.trim().toUpperCase(Locale.ROOT);
    }

    /** A DID of the form PREFIX-NUMBER-CHECK (e.g. ABC-123456-DEFGH). */
    public static boolean isValidDid(String did) {
        return isPlainUid(did);
    }

    /** Stores the name, DID and password in DeviceDb when the camera is saved there already. */
    public void commit() {
        if (dbId >= 0) {
            // Unsaved cameras (dbId -1) are not written.
            DeviceDb.updateDevice(context, name, did, password, dbId);
        }
    }

    /** Sets the name and sends it to the camera. */
    public void updateName(String name) {
        setName(name);
        byte[] payload = new byte[32];
        // The camera gets at most 32 UTF-8 bytes, NUL-padded, while the local name keeps the full
        // text.
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, payload, 0, Math.min(text.length, payload.length));
        send(IOCTRL_NAME_SET, payload);
    }

    /** The model the user typed on the settings screen; nothing here uses it. */
    public void setModel(String model) {
    }

    /** What the camera reported in its last settings reply. */
    public Capabilities getCapabilities() {
        // The bits come from byte 2 of the last settings block. Before reply 18 all of them are 0,
        // so nothing is reported as supported.
        return new Capabilities(getSetting(SETTING_CAPABILITIES));
    }

    /** A camera of the SensorCam (Ov) series. */
    public boolean isSensorCam() {
        return isOvSeries();
    }

    /** A SensorCam that has not logged in yet: its setup is still to be done. */
    public boolean isSetupPending() {
        return isSensorCam() && !isAuthorized();
    }

    public boolean isEmailAlertEnabled() {
        return getSetting(SETTING_EMAIL_ALERT) == 1;
    }

    public void setEmailAlertEnabled(boolean enabled) {
        setSettings(SETTING_EMAIL_ALERT, enabled ? 1 : 0);
    }

    public boolean isEventNotifyEnabled() {
        return getSetting(SETTING_EVENT_NOTIFY) == 1;
    }

    public void setEventNotifyEnabled(boolean enabled) {
        setSettings(SETTING_EVENT_NOTIFY, enabled ? 1 : 0);
    }

    /** Asks for the settings block; reply 18 comes after the values are stored. */
    public void requestDeviceSettings() {
        send(IOCTRL_SETTINGS_GET, null);
    }

    /** One byte of the settings block (0..255). */
    public int getSetting(int offset) {
        synchronized (settingsBlock) {
            // settingsBlock is guarded by its own monitor here, in setSettings and in
            // storeSettingsBlock. & 0xFF gives 0..255 instead of a signed byte, and offset must be
            // below 23.
            return settingsBlock[offset] & 0xFF;
        }
    }

    /** Changes values.length bytes from offset and sends the block to the camera, if they differ. */
    public void setSettings(int offset, int... values) {
        byte[] block;
        synchronized (settingsBlock) {
            boolean changed = false;
            for (int i = 0; i < values.length; i++) {
                // The comparison and the store both use the low byte, so 256 acts as 0. offset +
                // values.length must not exceed 23. When any byte differs, the whole block is
                // sent, not just the changed bytes.
                changed |= settingsBlock[offset + i] != (byte) values[i];
                settingsBlock[offset + i] = (byte) values[i];
            }
            if (!changed) {
                return;
            }
            // A copy is sent outside the lock, so a reply handled meanwhile does not wait for the
            // network write.
            block = settingsBlock.clone();
        }
        send(IOCTRL_SETTINGS_SET, block);
    }

    private void storeSettingsBlock(byte[] block) {
        synchronized (settingsBlock) {
            // A short block updates only its first bytes, and bytes beyond 23 are ignored.
            System.arraycopy(block, 0, settingsBlock, 0, Math.min(block.length, SETTINGS_SIZE));
        }
    }

    /** -1 unknown, 1 armed, 0 disarmed. */
    public int getArmState() {
        return settingsArmState;
    }

    /** Asks for the arm state; reply 189. */
    public void requestArmState() {
        send(IOCTRL_ARM_GET, null);
    }

    public boolean isArmed() {
        return settingsArmState == 1;
    }

    /** Arms the camera; reply SET_ARM_RESP. */
    public void arm() {
        send(IOCTRL_ARM_SET, new byte[] {1});
    }

    public void disarm() {
        send(IOCTRL_ARM_SET, new byte[] {0});
    }

    /** The settings a camera offers, from its settings reply. */
    public static final class Capabilities {
        private final int flags;

        Capabilities(int flags) {
            this.flags = flags;
        }

        public boolean supportsAdvancedSettings() {
            return (flags & 1) != 0;
        }

        public boolean supportsEmailAlert() {
            return (flags & 2) != 0;
        }
    }

    // --- events ---
    // event IOCTRL types (a response is its request + 1)
    static final int IOCTRL_DOWNLOAD = 7;
    static final int IOCTRL_DOWNLOAD_RESP = 8;
    static final int IOCTRL_LIST_EVENT = 10;
    static final int IOCTRL_REMOVE_EVENTLIST = 106;
    static final int IOCTRL_REMOVE_EVENT = 108;
    static final int IOCTRL_EVENT_TIMELINE = 528;
    static final int IOCTRL_EVENT_SNAPSHOT = 534;
    static final int IOCTRL_PLAYBACK = 0x31A;

    /** The DID, as the event list shows it. */
    public volatile String deviceId = "";
    /** 0 = direct P2P, 1 = relay, -1 = no session, as of the last event request. */
    public volatile int connectionMode = -1;
    /** The recording being downloaded (written to a ".part" file until it is complete). */
    private final Object downloadLock = new Object();
    private FileOutputStream downloadOut;
    private File downloadPart;
    private File downloadTarget;

    /** What the camera's model offers for its recorded events. */
    public class Settings {
        /** The extension of a downloaded recording, e.g. ".mp4". */
        public String getRecordFileExtension() {
            return getModel().getFileExtension();
        }

        /** The in-app player is the one to use for this model. */
        public boolean isDefaultPlayerRequired() {
            return true;
        }

        public boolean isDownloadSupported() {
            return getModel().supportsPlayback();
        }

        /** The channel ids of the model; a model that lists none has channel 0. */
        public byte[] getCameraChannels() {
            byte[] ids = getModel().getChannelIds();
            // A model without channel ids yields {0}, so callers always get at least one channel.
            return ids.length > 0 ? ids : new byte[] {0};
        }
    }

    public Settings getSettings() {
        return new Settings();
    }

    /** The camera's folder: storage root/app name/DID. */
    private File getDeviceDir() {
        // The path is storage root/app name/DID. Before setDid the DID is empty, which points at
        // the app folder itself.
        return new File(getStorageRoot(), context.getString(R.string.app_name)
                + File.separator + did);
    }

    /** Where downloaded recordings go (made if missing). */
    public String getRecordDir() {
        File dir = new File(getDeviceDir(), "record");
        // The result of mkdirs is not checked, and the path is returned either way.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Where event snapshots go (made if missing). */
    public String getSnapshotDir() {
        File dir = new File(getDeviceDir(), "snapshot");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** [u32 channel][u64 start ms][u64 end ms] */
    private static byte[] rangePayload(int channel, long start, long end) {
        // 4 + 8 + 8 = 20 bytes, in ByteUtil's byte order.
        byte[] payload = new byte[20];
        ByteUtil.writeInt(payload, 0, channel);
        ByteUtil.writeLong(payload, 4, start);
        ByteUtil.writeLong(payload, 12, end);
        return payload;
    }

    /** [u32 channel][u64 event time ms] */
    private static byte[] eventPayload(int channel, long time) {
        byte[] payload = new byte[12];
        ByteUtil.writeInt(payload, 0, channel);
        ByteUtil.writeLong(payload, 4, time);
        return payload;
    }

    /** Asks for the events of channel from start on (ms), up to end; reply 11, a page at a time. */
    public boolean requestEventSearch(int channel, long start, long end) {
        // The mode is recorded before the check, so it changes even when no request is sent;
        // without a session it is -1.
        connectionMode = getConnectionMode();
        return isAuthorized() && send(IOCTRL_LIST_EVENT, rangePayload(channel, start, end));
    }

    /** Asks for the times of all events of channel between start and end; reply 529. */
    public boolean requestEventTimeline(int channel, long start, long end) {
        return isAuthorized() && send(IOCTRL_EVENT_TIMELINE, rangePayload(channel, start, end));
    }

    /** Asks for the picture of one event; reply 535 = [u64 time][JPEG]. */
    public boolean requestEventSnapshot(int channel, long time) {
        return isAuthorized() && send(IOCTRL_EVENT_SNAPSHOT, eventPayload(channel, time));
    }

    /** Removes one event and its recording from the camera; reply 109. */
    public boolean removeEvent(int channel, long time) {
        return isAuthorized() && send(IOCTRL_REMOVE_EVENT, eventPayload(channel, time));
    }

    /** Removes all events of channel from the camera; reply 107. */
    public boolean removeAllEvents(int channel) {
        // The event payload's time field is 0 here.
        return isAuthorized() && send(IOCTRL_REMOVE_EVENTLIST, eventPayload(channel, 0));
    }

    /**
     * Downloads the recording of the event at time: the camera answers with a stream of message 8
     * (DownloadProgress); the data packets are written to getRecordDir()/record file name +
     * extension, which appears once the download has finished (type 20).
     * Request: [u8 cmd 0 = start][u8 speed][u8 mode][u8 flag][u32 channel][u64 time].
     */
    public void requestDownload(int speed, int mode, int channel, long time, boolean flag) {
        connectionMode = getConnectionMode();
        // The name comes from EventFileNames and the model's extension. The data goes to the same
        // path with ".part" appended until TYPE_FINISHED renames it.
        File target = new File(getRecordDir(),
                EventFileNames.getRecordFileName(time) + getSettings().getRecordFileExtension());
        synchronized (downloadLock) {
            // A download still in progress is dropped: its stream is closed and its partial file
            // deleted, so only the newest request is written.
            closeDownload(true);
            downloadTarget = target;
            downloadPart = new File(target.getPath() + ".part");
        }
        // Byte 0 stays 0 (start). Bytes 1..3 hold speed, mode and flag, 4..7 the channel and 8..15
        // the time.
        byte[] payload = new byte[16];
        payload[1] = (byte) speed;
        payload[2] = (byte) mode;
        payload[3] = (byte) (flag ? 1 : 0);
        ByteUtil.writeInt(payload, 4, channel);
        ByteUtil.writeLong(payload, 8, time);
        send(IOCTRL_DOWNLOAD, payload);
    }

    /** Stops the running download (cmd 1); the partial file is deleted. With notify the camera answers type 19. */
    public void stopDownload(boolean notify) {
        byte[] payload = new byte[16];
        // cmd 1 in byte 0 means stop; channel and time stay 0.
        payload[0] = 1;
        payload[3] = (byte) (notify ? 1 : 0);
        send(IOCTRL_DOWNLOAD, payload);
        synchronized (downloadLock) {
            // The local file is closed and deleted whether or not the stop could be sent.
            closeDownload(true);
        }
    }

    /** Writes one message-8 packet of the running download; a packet shorter than its header is ignored. */
    private void onDownloadMessage(byte[] payload) {
        // Checked before parsing, so DownloadProgress never reads past a short packet.
        if (payload.length < DownloadProgress.HEADER_SIZE) {
            return;
        }
        DownloadProgress progress = new DownloadProgress(payload, 0);
        synchronized (downloadLock) {
            // With no download requested, or one already finished or dropped, the packet is not
            // written, though dispatch still posts it.
            if (downloadPart == null) {
                return;
            }
            try {
                switch (progress.getType()) {
                    case DownloadProgress.TYPE_START:
                        // A new start closes any stream still open without deleting the file, and
                        // the new FileOutputStream truncates the part file.
                        closeDownload(false);
                        downloadOut = new FileOutputStream(downloadPart);
                        break;
                    case DownloadProgress.TYPE_DATA:
                        if (downloadOut != null) {
                            // Data is written only between a start and a finish, and data that
                            // comes before TYPE_START is dropped.
                            downloadOut.write(payload, progress.getDataOffset(), progress.getDataLength());
                        }
                        break;
                    case DownloadProgress.TYPE_FINISHED:
                        if (downloadOut != null) {
                            downloadOut.close();
                            downloadOut = null;
                            // Renamed only after close, so the target appears complete. A failed
                            // rename leaves the .part file in place and is only logged.
                            if (!downloadPart.renameTo(downloadTarget)) {
                                Log.w(TAG, "cannot rename " + downloadPart);
                            }
                        }
                        downloadPart = null;
                        downloadTarget = null;
                        break;
                    case DownloadProgress.TYPE_POSITION:
                        break;
                    default:
                        // Any other type ends the download and deletes the partial file.
                        closeDownload(true);
                        break;
                }
            } catch (IOException e) {
                Log.w(TAG, deviceLabel + ": download file " + downloadPart + ": " + e);
                // An I/O error deletes the partial file and ends the download, and later packets
                // are dropped because downloadPart is null.
                closeDownload(true);
            }
        }
    }

    /** Closes the download file; with forget the partial file is deleted and the download ends. */
    private void closeDownload(boolean forget) {
        // Callers hold downloadLock, and every call in this class makes it inside that lock.
        if (downloadOut != null) {
            try {
                downloadOut.close();
            } catch (IOException ignored) {
                // deleted below anyway
            }
            downloadOut = null;
        }
        if (forget && downloadPart != null) {
            downloadPart.delete();
            downloadPart = null;
            downloadTarget = null;
        }
    }

    /**
     * Asks the camera to play the recorded event at time: its frames come on the video channel
     * to the frame listeners, as a live video does; reply 0x31B = [i32 result][u32 frames].
     * Request: [u32 cmd 0 = start][u32 channel][u64 time].
     */
    public boolean startPlayback(int channel, long time) {
        byte[] payload = new byte[16];
        // Bytes 0..3 (cmd) stay 0, meaning start.
        ByteUtil.writeInt(payload, 4, channel);
        ByteUtil.writeLong(payload, 8, time);
        // Setting streaming lets readVideo deliver the playback frames, and stopPlayback clears
        // it.
        paused = false;
        streaming = true;
        return isAuthorized() && send(IOCTRL_PLAYBACK, payload);
    }

    /** Stops the playback (cmd 1); the frame listeners get onDataEnd. */
    public void stopPlayback() {
        byte[] payload = new byte[16];
        payload[0] = 1;
        send(IOCTRL_PLAYBACK, payload);
        // STOP is always sent, but onDataEnd comes only when frames were flowing.
        if (streaming) {
            streaming = false;
            paused = false;
            notifyDataEnd();
        }
    }

    // --- wizard ---
    static final int IOCTRL_SET_VIEW_PASSWORD = 21;
    static final int IOCTRL_SET_VIEW_PASSWORD_RESP = 22;
    static final int IOCTRL_LIST_WIFI_AP = 27;
    static final int IOCTRL_SET_WIFI = 29;
    static final int IOCTRL_SET_ADMIN_PASSWORD = 49;

    /** Logs the wizard's requests (setDebug). */
    private static volatile boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    /** Readies a new connect: clears the failed-attempt and wrong-password counts (startConnect connects). */
    public void resetConnectCounts() {
        // Clearing attempts makes the next retry wait 10 s again.
        attempts = 0;
        wrongPasswordCount = 0;
    }

    /** Connects after waitSeconds unless a connection runs; true when a connection now runs. */
    public synchronized boolean startConnect(int waitSeconds) {
        connect(waitSeconds);
        Connection c = connection;
        // Also true when a connection was already running. False when its thread has already
        // ended, for example after a refused login.
        return c != null && c.isRunning();
    }

    /** Closes the session and stops retrying (disconnect); unless quiet, posts 5006. */
    public void disconnect(boolean quiet) {
        disconnect();
        if (!quiet) {
            // Posted directly rather than through a connection, so it reaches the sinks even
            // though the connection is gone.
            post(CONN_CLOSED, 0, 0);
        }
    }

    /** Marks the camera as logged in (5099) or closed (5006), without posting. */
    public void setConnected(boolean connected) {
        connInfo = connected ? CONN_CONNECTED : CONN_CLOSED;
    }

    /** Changes the live-view (login) password: old[32] + new[32]; the camera answers 22, data[0] == 0 = done. */
    public boolean sendPasswords(byte[] oldPassword, byte[] newPassword) {
        return sendWizard(IOCTRL_SET_VIEW_PASSWORD, passwordPair(oldPassword, newPassword));
    }

    /** Changes the admin password: old[32] + new[32]; the camera answers 50, data[0] == 0 = done. */
    public boolean setAdminPassword(byte[] oldPassword, byte[] newPassword) {
        return sendWizard(IOCTRL_SET_ADMIN_PASSWORD, passwordPair(oldPassword, newPassword));
    }

    /**
     * Tells the camera to join a Wi-Fi network: ssid[32] + password[32] + mode + enctype +
     * reserved[10]; the camera answers 30, data[0] = result (0 = done).
     */
    public boolean setWifi(WifiApInfo ap, byte[] password) {
        byte[] payload = new byte[76];
        // The SSID and the password are each cut to 32 bytes and NUL-padded; bytes 66..75 stay 0.
        System.arraycopy(ap.ssidBytes, 0, payload, 0, Math.min(ap.ssidBytes.length, 32));
        System.arraycopy(password, 0, payload, 32, Math.min(password.length, 32));
        payload[64] = ap.mode;
        payload[65] = ap.enctype;
        return sendWizard(IOCTRL_SET_WIFI, payload);
    }

    private static byte[] passwordPair(byte[] oldPassword, byte[] newPassword) {
        byte[] payload = new byte[64];
        // Each password takes 32 bytes, cut or NUL-padded: an old password of "1234" fills bytes
        // 0..3, and bytes 4..31 stay 0.
        System.arraycopy(oldPassword, 0, payload, 0, Math.min(oldPassword.length, 32));
        System.arraycopy(newPassword, 0, payload, 32, Math.min(newPassword.length, 32));
        return payload;
    }

    private boolean sendWizard(int type, byte[] payload) {
        boolean sent = send(type, payload);
        if (debug) {
            // Only the type and whether it was sent are logged, not the payload.
            Log.d(TAG, deviceLabel + ": request " + type + (sent ? " sent" : " not sent"));
        }
        return sent;
    }

    // --- sensors ---
    // Sensor requests; the camera answers each with its type + 1 (result byte, 0 = done; 181: the list)
    static final int IOCTRL_SENSOR_PAN_POINT = 178;
    public static final int IOCTRL_SENSOR_PAN_POINT_RESP = 179;
    static final int IOCTRL_SENSOR_LIST = 180;
    public static final int IOCTRL_SENSOR_LIST_RESP = 181;
    static final int IOCTRL_SENSOR_PAIR = 182;
    public static final int IOCTRL_SENSOR_PAIR_RESP = 183;
    static final int IOCTRL_SENSOR_SET = 184;
    public static final int IOCTRL_SENSOR_SET_RESP = 185;
    static final int IOCTRL_SENSOR_DELETE = 186;
    public static final int IOCTRL_SENSOR_DELETE_RESP = 187;

    /** Asks for the paired sensors and their PTZ points; the list arrives as 181 (SensorListParser). */
    public boolean requestSensorList() {
        return send(IOCTRL_SENSOR_LIST, null);
    }

    /**
     * Puts the camera into pairing for a sensor of this type: [u8 type][name]. The camera answers
     * 183 ([u8 result][u8 new sensor id]) once it has heard the sensor, and lists it from then on.
     */
    public boolean pairSensor(byte type, String name) {
        // [u8 type][name of NAME_SIZE bytes]: a longer UTF-8 name is cut and a shorter one
        // NUL-padded.
        byte[] payload = new byte[1 + SensorListParser.NAME_SIZE];
        payload[0] = type;
        putSensorName(payload, 1, name);
        return send(IOCTRL_SENSOR_PAIR, payload);
    }

    /**
     * Renames a sensor and links it to a siren or power switch (0 = none): [u8 id][u8 linked id]
     * [name]; answered by 185.
     */
    public boolean setSensor(int id, String name, byte linkedSensorId) {
        byte[] payload = new byte[2 + SensorListParser.NAME_SIZE];
        // An id above 255 keeps only its low byte.
        payload[0] = (byte) id;
        payload[1] = linkedSensorId;
        putSensorName(payload, 2, name);
        return send(IOCTRL_SENSOR_SET, payload);
    }

    /** Removes a paired sensor: [u8 id]; answered by 187. */
    public boolean deleteSensor(int id) {
        return send(IOCTRL_SENSOR_DELETE, new byte[] {(byte) id});
    }

    /** Stores the camera's current pan/tilt position as the point of a sensor: [u8 id]; answered by 179. */
    public boolean setSensorPanPoint(int id) {
        return send(IOCTRL_SENSOR_PAN_POINT, new byte[] {(byte) id});
    }

    private static void putSensorName(byte[] payload, int off, String name) {
        byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(utf8, 0, payload, off, Math.min(utf8.length, SensorListParser.NAME_SIZE));
    }

    private void updateLabel() {
        // Rebuilt on every change of name or DID; "Porch" with DID "ABC-123456-DEFGH" gives
        // "Porch/ABC-123456-DEFGH".
        deviceLabel = name + "/" + did;
    }

    /** Sends an IOCTRL request on the current session; false without one. */
    private boolean send(int type, byte[] payload) {
        Connection c = connection;
        // No connection, a closed session or a short write all give false.
        return c != null && c.write(type, payload);
    }

    private void post(int what, int arg1, int arg2) {
        // A sink that throws is logged and skipped, so the other sinks and the handler still get
        // the message.
        for (MessageSink sink : sinks) {
            try {
                sink.postMessage(what, this, arg1, arg2);
            } catch (RuntimeException e) {
                Log.e(TAG, "message sink failed on " + what, e);
            }
        }
        Handler h = handler;
        if (h != null) {
            // The handler's Message carries obj = this camera, with both args.
            h.obtainMessage(what, arg1, arg2, this).sendToTarget();
        }
    }

    private void post(int what, byte[] data) {
        for (MessageSink sink : sinks) {
            try {
                sink.postMessage(what, this, data);
            } catch (RuntimeException e) {
                Log.e(TAG, "message sink failed on " + what, e);
            }
        }
        Handler h = handler;
        if (h != null) {
            // The payload travels in the bundle under "data", while arg1 and arg2 stay 0.
            Message msg = h.obtainMessage(what, this);
            Bundle bundle = new Bundle();
            bundle.putByteArray("data", data);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }

    private void notifyDataEnd() {
        // Called from the connection thread and from whichever thread calls stopVideo or
        // stopPlayback.
        for (FrameListener listener : frameListeners) {
            listener.onDataEnd();
        }
    }

    private void countReceived(int n) {
        // The total counts every byte. The speed window below closes once at least 1000 ms have
        // passed.
        receivedBytes.addAndGet(n);
        synchronized (speedLock) {
            long now = System.currentTimeMillis();
            windowBytes += n;
            if (now - windowStartMs >= 1000) {
                // 250,000 bytes over a 1250 ms window give 200,000 bytes/s. The very first call
                // only starts the clock and gives 0.
                netSpeed = windowStartMs == 0 ? 0 : windowBytes * 1000 / (now - windowStartMs);
                windowStartMs = now;
                windowBytes = 0;
            }
        }
    }

    /** The status code the screens show for a PPPP_Connect error. */
    private static int statusOf(int p2pError) {
        switch (p2pError) {
            // Only these two errors are told apart. Every other error, timeouts included, is 5005,
            // which run retries.
            case PPPP_APIs.ERROR_PPPP_INVALID_ID:
                return CONN_WRONG_DID;
            case PPPP_APIs.ERROR_PPPP_NOT_INITIALIZED:
                return CONN_NOT_INITIALIZED;
            default:
                return CONN_FAILED;
        }
    }

    /** Decodes one video frame and hands it on, as a Bitmap or drawn onto the Surface. */
    private void deliverFrame(byte[] jpeg, int length) {
        long start = System.nanoTime();
        // A frame that decodeByteArray cannot decode gives null and is skipped with a log.
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, length);
        int decodeMs = (int) ((System.nanoTime() - start) / 1000000L);
        if (frame == null) {
            Log.w(TAG, deviceLabel + ": undecodable frame of " + length + " bytes");
            return;
        }
        // Bits per second from the byte speed, capped at Integer.MAX_VALUE.
        int bitrate = (int) Math.min(Integer.MAX_VALUE, getNetSpeed() * 8);
        // Measured before draw, which recycles the bitmap.
        int brightness = brightnessOf(frame);
        if (decoderType == DECODER_HARDWARE) {
            // In hardware mode the bitmap never reaches onFrame, but listeners still get the
            // timing and brightness calls below.
            draw(frame);
        } else {
            for (FrameListener listener : frameListeners) {
                listener.onFrame(frame, this);
            }
        }
        for (FrameListener listener : frameListeners) {
            listener.onFrameTiming(decodeMs, this, length, bitrate);
            listener.onFrameBrightness(brightness, this, length, bitrate);
        }
    }

    private void draw(Bitmap frame) {
        Surface target = surface;
        // Without a usable surface the frame is not drawn.
        if (target == null || !target.isValid()) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = target.lockCanvas(null);
            // A stored size of 0 falls back to the canvas's size. The frame is stretched to fill
            // the rectangle, so its aspect ratio is not kept.
            int w = surfaceWidth > 0 ? surfaceWidth : canvas.getWidth();
            int h = surfaceHeight > 0 ? surfaceHeight : canvas.getHeight();
            canvas.drawBitmap(frame, null, new Rect(0, 0, w, h), null);
        } catch (RuntimeException e) {
            Log.w(TAG, deviceLabel + ": cannot draw on the surface", e);
        } finally {
            if (canvas != null) {
                try {
                    // Unlocked in finally, so a drawing error does not leave the surface locked.
                    target.unlockCanvasAndPost(canvas);
                } catch (RuntimeException e) {
                    Log.w(TAG, deviceLabel + ": surface gone", e);
                }
            }
        }
        // The bitmap was decoded for this drawing only, so it is freed at once.
        frame.recycle();
    }

    /** Mean luma (0..255) of a grid of up to 16 x 16 pixels. */
    private static int brightnessOf(Bitmap frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        if (w <= 0 || h <= 0) {
            return 0;
        }
        long sum = 0;
        int n = 0;
        // A 640 x 480 frame samples x = 20, 60, ..., 620 and y = 15, 45, ..., 465, 16 x 16 = 256
        // pixels. Frames under 16 pixels on a side step by 1.
        for (int y = h / 32; y < h; y += Math.max(1, h / 16)) {
            for (int x = w / 32; x < w; x += Math.max(1, w / 16)) {
                int c = frame.getPixel(x, y);
                // Luma with the 0.299 / 0.587 / 0.114 weights in thousandths, so a white pixel
                // gives 255 and a black one 0.
                sum += (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
                n++;
            }
        }
        return n == 0 ? 0 : (int) (sum / n);
    }

    /**
     * One connection: its thread runs the countdown, the connect, the login and the IOCTRL reader,
     * and retries after 5005/5006; a video thread reads the frames of a logged-in session.
     */
    private final class Connection implements Runnable {
        final Thread thread;
        private final int waitSeconds;
        private final boolean background;
        /**
         * Set only by close and never cleared, so a Connection is used once.
         */
        volatile boolean closed;
        /** The session is open. */
        volatile boolean open;
        volatile boolean authorized;
        /**
         * -1 until PPPP_Connect succeeds.
         */
        volatile int handle = -1;
        private volatile Thread videoThread;

        Connection(int waitSeconds, boolean background) {
            this.waitSeconds = waitSeconds;
            this.background = background;
            // The thread is made here but started by startConnection after the field has been
            // swapped.
            this.thread = new Thread(this, "camera-" + did);
        }

        boolean isRunning() {
            // A thread that has not been started yet, or has finished, does not count as running.
            return !closed && thread.isAlive();
        }

        @Override
        public void run() {
            int wait = waitSeconds;
            boolean quiet = background;
            while (!closed) {
                // A countdown ended by close ends the thread without connecting.
                if (wait > 0 && !countdown(wait)) {
                    return;
                }
                int status = runSession(quiet);
                // Only 5005 and 5006 are retried. A wrong DID, a refused password, an
                // uninitialised layer and a close (status 0) all end the thread.
                if (closed || (status != CONN_FAILED && status != CONN_CLOSED)) {
                    return;
                }
                attempts++;
                // The 1st failure waits 10 s, the 3rd 30 s, the 6th and later 60 s. attempts
                // belongs to the camera, so the count carries over to the next connection until a
                // login or resetAttempts clears it.
                wait = Math.min(RETRY_SECONDS * attempts, MAX_RETRY_SECONDS);
                // Retries always post 5001, even when the first attempt was quiet.
                quiet = false;
            }
        }

        /** Posts 5008 once a second with the seconds left; false when closed meanwhile. */
        private boolean countdown(int seconds) {
            for (int left = seconds; left > 0 && !closed; left--) {
                // countdown(3) posts 5008 with arg1 3, 2 and 1, one second apart.
                setStatus(CONN_COUNTDOWN, left);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // close interrupts the thread, which ends the sleep at once.
                    return false;
                }
            }
            return !closed;
        }

        /** Connects, logs in and reads IOCTRL until the session ends; returns the final status. */
        private int runSession(boolean quiet) {
            if (!quiet) {
                setStatus(CONN_CONNECTING, 0);
            }
            // A negative result is an SDK error, which statusOf maps to a status code.
            int h = PPPP_APIs.PPPP_Connect(did, (byte) 1, 0);
            if (h < 0) {
                int status = statusOf(h);
                Log.w(TAG, deviceLabel + ": PPPP_Connect = " + h);
                setStatus(status, 0);
                return status;
            }
            // Synchronised with close: either close sees open and closes this handle, or this
            // block sees closed and closes the handle itself. A handle opened during a close is
            // therefore always closed.
            synchronized (this) {
                if (closed) {
                    PPPP_APIs.PPPP_Close(h);
                    // 0 is not a retry status, so run returns.
                    return 0;
                }
                handle = h;
                open = true;
            }
            try {
                // The login request goes first. dispatch handles its answer and there starts the
                // video thread and the follow-up requests.
                if (!write(IOCTRL_AUTH, authPayload())) {
                    setStatus(CONN_CLOSED, 0);
                    return CONN_CLOSED;
                }
                return readIoctrl();
            } finally {
                // The flags are cleared first so that isConnected and send see the end, then the
                // handle is closed and the video reader interrupted. onDataEnd comes only when a
                // stream was running and the session ended without a close.
                open = false;
                authorized = false;
                PPPP_APIs.PPPP_Close(h);
                Thread video = videoThread;
                if (video != null) {
                    video.interrupt();
                }
                if (streaming && !closed) {
                    notifyDataEnd();
                }
            }
        }

        /** user[32] "admin" + password[32], NUL-padded. */
        private byte[] authPayload() {
            byte[] payload = new byte[64];
            byte[] user = "admin".getBytes(StandardCharsets.UTF_8);
            byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
            // "admin" takes 5 bytes, and the rest of the 32-byte user field stays 0.
            System.arraycopy(user, 0, payload, 0, user.length);
            // A password longer than 32 UTF-8 bytes is cut.
            System.arraycopy(pwd, 0, payload, 32, Math.min(pwd.length, 32));
            return payload;
        }

        private int readIoctrl() {
            byte[] head = new byte[PacketHeader.SIZE];
            PacketHeader header = new PacketHeader();
            long authDeadline = System.currentTimeMillis() + AUTH_TIMEOUT_MS;
            while (true) {
                // Until the login succeeds, each header read is bounded by authDeadline; after it,
                // only session errors or a close end the reader.
                int ret = readFully(CHANNEL_IOCTRL, head, head.length, authorized ? 0 : authDeadline);
                if (ret == 0) {
                    header.parse(head, 0);
                    int length = header.getLength();
                    // A negative or oversized length ends the session through the error path below
                    // as 5006, which is retried.
                    if (length < 0 || length > MAX_PAYLOAD) {
                        Log.e(TAG, deviceLabel + ": bad IOCTRL length " + length);
                        ret = PPPP_APIs.ERROR_PPPP_INVALID_PARAMETER;
                    } else {
                        byte[] payload = new byte[length];
                        ret = readFully(CHANNEL_IOCTRL, payload, length, 0);
                        if (ret == 0) {
                            // A non-zero status, which only a refused login gives, ends the
                            // session without the error path, so no second status is posted.
                            int status = dispatch(header.getType(), payload);
                            if (status != 0) {
                                return status;
                            }
                            continue;
                        }
                    }
                }
                // After close the end is silent: no status is posted, and 0 stops run.
                if (closed) {
                    return 0;
                }
                // A timeout, possible only before the login, counts as a failed connect, and every
                // other error as a closed session; run retries both.
                int status = ret == PPPP_APIs.ERROR_PPPP_TIME_OUT ? CONN_FAILED : CONN_CLOSED;
                Log.w(TAG, deviceLabel + ": session ended, " + ret);
                setStatus(status, 0);
                return status;
            }
        }

        /** Handles one IOCTRL response; a status != 0 ends the session. */
        private int dispatch(int type, byte[] payload) {
            switch (type) {
                case IOCTRL_AUTH_RESP:
                    // Result byte 0 means success, and an empty payload counts as a refusal.
                    if (payload.length > 0 && payload[0] == 0) {
                        authorized = true;
                        // Clearing both counters on success makes the next failure start again at
                        // a 10 s wait.
                        wrongPasswordCount = 0;
                        attempts = 0;
                        // The raw answer goes out before 5099, so listeners see the login reply
                        // first and then the status.
                        postData(type, payload);
                        setStatus(CONN_CONNECTED, 0);
                        // startVideoThread starts at most one reader per connection. DEVINFO and
                        // LIST_WIFI_AP are asked for on every login.
                        startVideoThread();
                        write(IOCTRL_DEVINFO, null);
                        write(IOCTRL_LIST_WIFI_AP, null);
                        // Resumes a stream that was started before the login or ran across the
                        // reconnect.
                        if (streaming && !paused) {
                            sendStartVideo();
                        }
                        return 0;
                    }
                    wrongPasswordCount++;
                    postData(type, payload);
                    setStatus(CONN_WRONG_PASSWORD, 0);
                    return CONN_WRONG_PASSWORD;
                case IOCTRL_DEVINFO_RESP:
                    try {
                        // A payload that DeviceInfo rejects keeps the previous info, and the raw
                        // reply is posted either way.
                        info = new DeviceInfo(context, payload);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, deviceLabel + ": " + e.getMessage());
                    }
                    postData(type, payload);
                    return 0;
                case IOCTRL_SNAPSHOT_RESP: {
                    Bitmap picture = BitmapFactory.decodeByteArray(payload, 0, payload.length);
                    if (picture != null) {
                        setSnapshot(picture);
                    }
                    postData(type, payload);
                    // MSG_SNAPSHOT_UPDATED goes out only for a decodable picture, while onReply
                    // wakes requestSnapshot in any case.
                    if (picture != null && !closed) {
                        post(MSG_SNAPSHOT_UPDATED, 0, 0);
                    }
                    onReply(type, payload);
                    return 0;
                }
                // --- main screen responses ---
                case IOCTRL_SET_VIEW_PASSWORD_RESP:
                    passwordChanged(payload);
                    // passwordChanged runs first, so listeners of 22 find the new password already
                    // stored.
                    postData(type, payload);
                    return 0;

                // --- live view responses ---
                case IOCTRL_TALK_START_RESP:
                case IOCTRL_PTZ_RESP:
                case IOCTRL_LIGHT_RESP:
                case IOCTRL_FLASH_LIGHT_RESP:
                    // onReply comes before postData, so a waiting caller is woken before the sinks
                    // run.
                    onReply(type, payload);
                    postData(type, payload);
                    return 0;
                case IOCTRL_SESSION_INFO_RESP:
                    postData(type, payload);
                    // getConnectionMode is read at this point, so arg2 is the mode of the session
                    // at the time of the reply.
                    if (payload.length >= SessionInfoPacket.SIZE && isCurrent()) {
                        post(MSG_SESSION_INFO, new SessionInfoPacket(payload, 0).getSessionCount(),
                                getConnectionMode());
                    }
                    return 0;
                case IOCTRL_STATUS_RESP:
                case IOCTRL_SD_RECORD_RESP:
                    if (payload.length >= 1 && isCurrent()) {
                        // arg1 is 0, and the state byte is sign-extended into arg2.
                        post(MSG_SD_STATE, 0, payload[0]);
                    }
                    return 0;

                // --- settings responses ---
                case IOCTRL_SETTINGS_GET_RESP:
                case IOCTRL_SETTINGS_SET_RESP:
                    // Both replies carry the whole block and overwrite the cache, so the cache
                    // follows the camera after each SET as well.
                    storeSettingsBlock(payload);
                    postData(type, payload);
                    return 0;
                case IOCTRL_ARM_GET_RESP:
                    if (payload.length > 0) {
                        // The byte is signed, so -1 stays -1 (unknown).
                        settingsArmState = payload[0];
                    }
                    postData(type, payload);
                    return 0;
                case IOCTRL_ARM_SET_RESP:
                    // Only a successful set (result 0) that carries a state byte changes the
                    // cached state.
                    if (payload.length > 1 && payload[0] == 0) {
                        settingsArmState = payload[1];
                    }
                    postData(type, payload);
                    return 0;

                // --- events responses ---
                case IOCTRL_DOWNLOAD_RESP:
                    onDownloadMessage(payload);
                    postData(type, payload);
                    return 0;

                default:
                    // Every other type, including the replies to event, sensor and wizard
                    // requests, reaches the listeners unchanged.
                    postData(type, payload);
                    return 0;
            }
        }

        private synchronized void startVideoThread() {
            // synchronized together with the null test, so at most one video reader runs per
            // connection.
            if (videoThread == null) {
                videoThread = new Thread(this::readVideo, "camera-video-" + did);
                videoThread.start();
            }
        }

        /** Reads frames until the session ends; frames arriving while no stream runs are dropped. */
        private void readVideo() {
            byte[] head = new byte[VIDEO_HEADER_SIZE];
            byte[] jpeg = new byte[0];
            // Ends when the session ends (runSession's finally clears open), when the connection
            // is closed or when a read fails.
            while (open && !closed) {
                if (readFully(CHANNEL_VIDEO, head, head.length, 0) != 0) {
                    return;
                }
                int length = ByteUtil.readInt(head, 0);
                if (length < 0 || length > MAX_PAYLOAD) {
                    Log.e(TAG, deviceLabel + ": bad frame length " + length);
                    return;
                }
                // The buffer grows to the largest frame seen and is reused, so frames of a steady
                // size allocate nothing.
                if (jpeg.length < length) {
                    jpeg = new byte[length];
                }
                // Frames are read in full even when they are not delivered, which keeps the
                // channel aligned on frame headers.
                if (readFully(CHANNEL_VIDEO, jpeg, length, 0) != 0) {
                    return;
                }
                if (streaming && !paused) {
                    onVideoFrame(head);
                    deliverFrame(jpeg, length);
                }
            }
        }

        /**
         * Reads exactly len bytes of the channel into buf, across read timeouts, until the session
         * ends or (deadlineMs != 0) the deadline passes. Returns 0 or the SDK's error.
         */
        private int readFully(byte channel, byte[] buf, int len, long deadlineMs) {
            int got = 0;
            byte[] part = buf;
            while (got < len) {
                int want = len - got;
                // PPPP_Read fills its array from the start, so reads after a partial one go to a
                // scratch buffer that is then copied to buf at offset got. With len 16 and 10
                // bytes before a timeout, the last 6 are read into part and copied to buf[10..15].
                if (got > 0 && part == buf) {
                    part = new byte[want];
                }
                int[] size = {want};
                int ret = PPPP_APIs.PPPP_Read(handle, channel, part, size, READ_TIMEOUT_MS);
                // On success the whole request counts as read. On a timeout size[0] holds what
                // arrived, clamped to 0..want.
                int n = ret == PPPP_APIs.ERROR_PPPP_SUCCESSFUL ? want : Math.max(0, Math.min(size[0], want));
                if (n > 0) {
                    if (part != buf) {
                        System.arraycopy(part, 0, buf, got, n);
                    }
                    got += n;
                    countReceived(n);
                }
                if (ret == PPPP_APIs.ERROR_PPPP_SUCCESSFUL) {
                    continue;
                }
                // Timeouts are retried until the connection is closed or a set deadline passes,
                // and any other error ends the read at once.
                if (ret != PPPP_APIs.ERROR_PPPP_TIME_OUT || closed
                        || (deadlineMs != 0 && System.currentTimeMillis() >= deadlineMs)) {
                    return ret;
                }
            }
            return 0;
        }

        boolean write(int type, byte[] payload) {
            int h = handle;
            // After the session has ended this returns false instead of writing to the handle.
            if (h < 0 || !open) {
                return false;
            }
            byte[] packet = PacketHeader.build(type, payload);
            int ret = PPPP_APIs.PPPP_Write(h, CHANNEL_IOCTRL, packet, packet.length);
            if (ret < 0) {
                Log.w(TAG, deviceLabel + ": PPPP_Write(" + type + ") = " + ret);
            }
            // Success means every byte was written, so a short write gives false.
            return ret == packet.length;
        }

        void close() {
            int h;
            synchronized (this) {
                // Takes the same lock as runSession's handle store, so a handle opened at the same
                // moment is closed by exactly one side.
                closed = true;
                h = open ? handle : -1;
            }
            // The interrupt ends a countdown sleep. A read in progress sees closed at its next
            // timeout, within 500 ms, unless PPPP_Close ends it first.
            thread.interrupt();
            if (h >= 0) {
                PPPP_APIs.PPPP_Close(h);
            }
        }

        /** Posts a status from this connection, if it is still the camera's connection. */
        private void setStatus(int code, int arg1) {
            if (!isCurrent()) {
                return;
            }
            // Skipped for a stale connection, so it cannot overwrite the status of the connection
            // that replaced it.
            connInfo = code;
            post(code, arg1, 0);
        }

        private void postData(int type, byte[] payload) {
            if (isCurrent()) {
                post(type, payload);
            }
        }

        /** Not closed and still the camera's connection. */
        private boolean isCurrent() {
            // connection == this is false as soon as a reconnect has replaced this connection,
            // even before it notices closed.
            return !closed && connection == this;
        }
    }
}
