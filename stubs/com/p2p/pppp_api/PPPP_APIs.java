// Stand-in for the P2P SDK's PPPP_APIs (the CS2 "PPPP" API): a small replacement that reaches the
// cameras of a camera server (standin.CameraServer) and carries each session's channels over a
// loopback TCP socket.
package com.p2p.pppp_api;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The P2P API: initialise it with the "host:port" of the server that hosts the cameras, then
 * connect to a camera by its DID and read and write the session's channels, each an independent
 * byte stream.
 *
 * <p>Wire: a TCP connection to host:port; the client sends [u16 LE didLength][did] and the server
 * answers one byte (0 = accepted, 6 = not online). After that both directions carry frames
 * [u8 channel][u32 LE length][payload]; a reader thread per session sorts them into per-channel
 * buffers.
 */
public final class PPPP_APIs {
    /** API version, set by {@link #PPPP_Initialize}. */
    public static int ms_verAPI;

    public static final int ERROR_PPPP_SUCCESSFUL = 0;
    public static final int ERROR_PPPP_NOT_INITIALIZED = -1;
    public static final int ERROR_PPPP_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPPP_TIME_OUT = -3;
    public static final int ERROR_PPPP_INVALID_ID = -4;
    public static final int ERROR_PPPP_INVALID_PARAMETER = -5;
    public static final int ERROR_PPPP_DEVICE_NOT_ONLINE = -6;
    public static final int ERROR_PPPP_INVALID_SESSION_HANDLE = -11;
    public static final int ERROR_PPPP_SESSION_CLOSED_REMOTE = -12;
    public static final int ERROR_PPPP_SESSION_CLOSED_TIMEOUT = -13;
    public static final int ERROR_PPPP_SESSION_CLOSED_CALLED = -14;
    public static final int ERROR_PPPP_MAX_SESSION = -17;

    /** Version of this replacement: 1.0.0.0. */
    private static final int VERSION = 0x01000000;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int MAX_SESSIONS = 64;
    private static final int MAX_FRAME = 16 << 20;
    private static final Pattern DID = Pattern.compile("[A-Za-z]+-[0-9]+-[A-Za-z]+");

    private static final Object LOCK = new Object();
    /** Server host; null while not initialised. Guarded by LOCK, like the fields below. */
    private static String host;
    private static int port;
    private static int nextHandle;
    private static final Map<Integer, Session> SESSIONS = new HashMap<>();

    private PPPP_APIs() {
    }

    public static int PPPP_GetAPIVersion() {
        return VERSION;
    }

    /** Parses "host:port" (the server that hosts the cameras) and sets {@link #ms_verAPI}. */
    public static int PPPP_Initialize(byte[] initString) {
        synchronized (LOCK) {
            if (host != null) {
                return ERROR_PPPP_ALREADY_INITIALIZED;
            }
            if (initString == null) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            String params = new String(initString, StandardCharsets.UTF_8);
            int nul = params.indexOf('\0');
            params = (nul >= 0 ? params.substring(0, nul) : params).trim();
            int colon = params.lastIndexOf(':');
            if (colon <= 0) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            String serverHost = params.substring(0, colon);
            if (serverHost.startsWith("[") && serverHost.endsWith("]")) {
                serverHost = serverHost.substring(1, serverHost.length() - 1);
            }
            int serverPort;
            try {
                serverPort = Integer.parseInt(params.substring(colon + 1));
            } catch (NumberFormatException e) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            if (serverHost.isEmpty() || serverPort < 1 || serverPort > 65535) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            host = serverHost;
            port = serverPort;
            ms_verAPI = VERSION;
            return ERROR_PPPP_SUCCESSFUL;
        }
    }

    /** Closes all sessions and forgets the server. */
    public static int PPPP_DeInitialize() {
        Session[] open;
        synchronized (LOCK) {
            if (host == null) {
                return ERROR_PPPP_NOT_INITIALIZED;
            }
            host = null;
            open = SESSIONS.values().toArray(new Session[0]);
            SESSIONS.clear();
        }
        for (Session s : open) {
            s.close();
        }
        return ERROR_PPPP_SUCCESSFUL;
    }

    /**
     * Connects to the camera with this DID (form PREFIX-NUMBER-CHECK); the LAN search flag and the
     * UDP port are not used. Returns a session handle (>= 0) or an error.
     */
    public static int PPPP_Connect(String did, byte enableLanSearch, int udpPort) {
        InetSocketAddress server = serverAddress();
        if (server == null) {
            return ERROR_PPPP_NOT_INITIALIZED;
        }
        if (did == null || !DID.matcher(did).matches()) {
            return ERROR_PPPP_INVALID_ID;
        }
        if (openSessions() >= MAX_SESSIONS) {
            return ERROR_PPPP_MAX_SESSION;
        }
        Socket socket = new Socket();
        try {
            socket.connect(server, CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            byte[] id = did.getBytes(StandardCharsets.UTF_8);
            byte[] hello = new byte[2 + id.length];
            hello[0] = (byte) id.length;
            hello[1] = (byte) (id.length >> 8);
            System.arraycopy(id, 0, hello, 2, id.length);
            OutputStream out = socket.getOutputStream();
            out.write(hello);
            out.flush();
            int answer = socket.getInputStream().read();
            if (answer != 0) {
                closeQuietly(socket);
                return answer == 6 ? ERROR_PPPP_DEVICE_NOT_ONLINE : ERROR_PPPP_TIME_OUT;
            }
            socket.setSoTimeout(0);
        } catch (IOException e) {
            closeQuietly(socket);
            return ERROR_PPPP_TIME_OUT;
        }
        synchronized (LOCK) {
            if (host == null) {
                closeQuietly(socket);
                return ERROR_PPPP_NOT_INITIALIZED;
            }
            if (openSessions() >= MAX_SESSIONS) {
                closeQuietly(socket);
                return ERROR_PPPP_MAX_SESSION;
            }
            int handle = nextHandle++;
            Session session;
            try {
                session = new Session(socket);
            } catch (IOException e) {
                closeQuietly(socket);
                return ERROR_PPPP_TIME_OUT;
            }
            SESSIONS.put(handle, session);
            Thread reader = new Thread(session, "PPPP-session-" + handle);
            reader.setDaemon(true);
            reader.start();
            return handle;
        }
    }

    /** Sends size bytes of data as one frame on the channel; returns size or an error. */
    public static int PPPP_Write(int session, byte channel, byte[] data, int size) {
        Session s = find(session);
        return s == null ? missing() : s.write(channel & 0xFF, data, size);
    }

    /**
     * Reads exactly size[0] bytes of the channel into buf, waiting at most timeoutMs. On timeout
     * returns -3 with size[0] set to the bytes read so far (they are consumed).
     */
    public static int PPPP_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = find(session);
        return s == null ? missing() : s.read(channel & 0xFF, buf, size, timeoutMs);
    }

    /** Sets readSize[0] to the unread bytes of the channel and writeSize[0] to 0 (writes are not buffered). */
    public static int PPPP_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) {
        Session s = find(session);
        return s == null ? missing() : s.checkBuffer(channel & 0xFF, writeSize, readSize);
    }

    /** Fills info with the session's mode (always 0, direct) and the peer's IP address. */
    public static int PPPP_Check(int session, st_PPPP_Session info) {
        Session s = find(session);
        return s == null ? missing() : s.check(info);
    }

    /** Closes the session; the peer sees end of stream. */
    public static int PPPP_Close(int session) {
        Session s = find(session);
        if (s == null) {
            return missing();
        }
        s.close();
        return ERROR_PPPP_SUCCESSFUL;
    }

    /** The server's address from the init string, or null while not initialised (used by SearchDID). */
    static InetSocketAddress serverAddress() {
        synchronized (LOCK) {
            return host == null ? null : new InetSocketAddress(host, port);
        }
    }

    private static Session find(int handle) {
        synchronized (LOCK) {
            return host == null ? null : SESSIONS.get(handle);
        }
    }

    /** The error for a handle that find() did not know. */
    private static int missing() {
        synchronized (LOCK) {
            return host == null ? ERROR_PPPP_NOT_INITIALIZED : ERROR_PPPP_INVALID_SESSION_HANDLE;
        }
    }

    private static int openSessions() {
        synchronized (LOCK) {
            int n = 0;
            for (Session s : SESSIONS.values()) {
                if (s.isOpen()) {
                    n++;
                }
            }
            return n;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** One session: the socket, its reader thread (run) and the per-channel receive buffers. */
    private static final class Session implements Runnable {
        private static final int OPEN = 0;
        private static final int CLOSED_REMOTE = 1;
        private static final int CLOSED_CALLED = 2;

        private final Socket socket;
        private final OutputStream out;
        private final Object writeLock = new Object();
        /** Guarded by this, like state. */
        private final ByteQueue[] channels = new ByteQueue[256];
        private int state = OPEN;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean isOpen() {
            return state != CLOSED_CALLED;
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] header = new byte[5];
                while (true) {
                    in.readFully(header);
                    int length = (header[1] & 0xFF) | (header[2] & 0xFF) << 8
                            | (header[3] & 0xFF) << 16 | (header[4] & 0xFF) << 24;
                    if (length < 0 || length > MAX_FRAME) {
                        break;
                    }
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    synchronized (this) {
                        if (state != OPEN) {
                            break;
                        }
                        queue(header[0] & 0xFF).append(payload);
                        notifyAll();
                    }
                }
            } catch (IOException e) {
                // end of stream, or the socket was closed
            }
            synchronized (this) {
                if (state == OPEN) {
                    state = CLOSED_REMOTE;
                }
                notifyAll();
            }
            closeQuietly(socket);
        }

        int write(int channel, byte[] data, int size) {
            if (data == null || size < 0 || size > data.length) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            int closed = closedError();
            if (closed != 0) {
                return closed;
            }
            byte[] frame = new byte[5 + size];
            frame[0] = (byte) channel;
            frame[1] = (byte) size;
            frame[2] = (byte) (size >> 8);
            frame[3] = (byte) (size >> 16);
            frame[4] = (byte) (size >> 24);
            System.arraycopy(data, 0, frame, 5, size);
            synchronized (writeLock) {
                try {
                    out.write(frame);
                    out.flush();
                    return size;
                } catch (IOException e) {
                    synchronized (this) {
                        if (state == OPEN) {
                            state = CLOSED_REMOTE;
                        }
                        notifyAll();
                    }
                    return closedError();
                }
            }
        }

        synchronized int read(int channel, byte[] buf, int[] size, int timeoutMs) {
            if (buf == null || size == null || size.length == 0 || size[0] < 0 || size[0] > buf.length) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            int wanted = size[0];
            long deadline = System.nanoTime() + Math.max(0, timeoutMs) * 1_000_000L;
            while (true) {
                if (state == CLOSED_CALLED) {
                    size[0] = 0;
                    return ERROR_PPPP_SESSION_CLOSED_CALLED;
                }
                ByteQueue q = queue(channel);
                if (q.size() >= wanted) {
                    q.take(buf, wanted);
                    return ERROR_PPPP_SUCCESSFUL;
                }
                if (state == CLOSED_REMOTE) {
                    size[0] = q.take(buf, q.size());
                    return ERROR_PPPP_SESSION_CLOSED_REMOTE;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    size[0] = q.take(buf, q.size());
                    return ERROR_PPPP_TIME_OUT;
                }
                try {
                    wait(Math.max(1, (left + 999_999) / 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    deadline = System.nanoTime();
                }
            }
        }

        synchronized int checkBuffer(int channel, int[] writeSize, int[] readSize) {
            int unread = state == CLOSED_CALLED ? 0 : queue(channel).size();
            if (state == CLOSED_CALLED || (state == CLOSED_REMOTE && unread == 0)) {
                return closedError();
            }
            if (writeSize != null && writeSize.length > 0) {
                writeSize[0] = 0;
            }
            if (readSize != null && readSize.length > 0) {
                readSize[0] = unread;
            }
            return ERROR_PPPP_SUCCESSFUL;
        }

        synchronized int check(st_PPPP_Session info) {
            if (info == null) {
                return ERROR_PPPP_INVALID_PARAMETER;
            }
            int closed = closedError();
            if (closed != 0) {
                return closed;
            }
            info.mode = 0;
            info.remoteIp = socket.getInetAddress().getHostAddress();
            return ERROR_PPPP_SUCCESSFUL;
        }

        void close() {
            synchronized (this) {
                if (state == CLOSED_CALLED) {
                    return;
                }
                state = CLOSED_CALLED;
                Arrays.fill(channels, null);
                notifyAll();
            }
            try {
                socket.shutdownOutput();
            } catch (IOException ignored) {
                // already closed by the peer
            }
            closeQuietly(socket);
        }

        private synchronized int closedError() {
            switch (state) {
                case CLOSED_REMOTE:
                    return ERROR_PPPP_SESSION_CLOSED_REMOTE;
                case CLOSED_CALLED:
                    return ERROR_PPPP_SESSION_CLOSED_CALLED;
                default:
                    return 0;
            }
        }

        private ByteQueue queue(int channel) {
            if (channels[channel] == null) {
                channels[channel] = new ByteQueue();
            }
            return channels[channel];
        }
    }

    /** A growable FIFO of bytes: one channel's unread data. */
    private static final class ByteQueue {
        private byte[] data = new byte[4096];
        private int start;
        private int end;

        int size() {
            return end - start;
        }

        void append(byte[] b) {
            if (end + b.length > data.length) {
                int n = size();
                byte[] target = n + b.length > data.length ? new byte[Math.max(2 * data.length, n + b.length)] : data;
                System.arraycopy(data, start, target, 0, n);
                data = target;
                start = 0;
                end = n;
            }
            System.arraycopy(b, 0, data, end, b.length);
            end += b.length;
        }

        /** Moves the first n bytes into dst; returns n. */
        int take(byte[] dst, int n) {
            System.arraycopy(data, start, dst, 0, n);
            start += n;
            if (start == end) {
                start = 0;
                end = 0;
            }
            return n;
        }
    }
}
