// Stand-in camera: the server that hosts stand-in cameras where the P2P SDK replacement
// (com.p2p.pppp_api) reaches them: session connections on a TCP port, the LAN search on the same
// UDP port.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static standin.StandInCamera.le32;
import static standin.StandInCamera.putLe32;

/**
 * Hosts one or more {@link StandInCamera}s on a TCP port (sessions) and the same UDP port (LAN
 * search) of a bind address. A session starts with [u16 LE didLength][did], answered by one byte
 * (0 = accepted, 6 = no such camera); then both directions carry frames
 * [u8 channel][u32 LE length][payload]: IOCTRL on channel 0, video on channel 1. The UDP datagram
 * "PPPP-LAN-SEARCH" is answered with one datagram "did=..;model=..;name=.." per camera.
 */
public class CameraServer {
    private static final String SEARCH_REQUEST = "PPPP-LAN-SEARCH";
    private static final int MAX_FRAME = 16 << 20;
    private static final int HANDSHAKE_TIMEOUT_MS = 5000;
    private static final int DRAIN_TIMEOUT_MS = 3000;
    private static final int FRAME_INTERVAL_MS = 200;

    private final String bindAddress;
    private final int requestedPort;
    /** Keyed by the upper-case DID; guarded by itself. */
    private final Map<String, StandInCamera> cameras = new LinkedHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean running;

    /** A server on bindAddress (e.g. "127.0.0.1"); port 0 picks a free port. */
    public CameraServer(String bindAddress, int port) {
        this.bindAddress = bindAddress;
        this.requestedPort = port;
    }

    /** A server on 127.0.0.1; port 0 picks a free port. */
    public CameraServer(int port) {
        this("127.0.0.1", port);
    }

    /** Hosts the camera (before or after start). */
    public void add(StandInCamera camera) {
        synchronized (cameras) {
            cameras.put(key(camera.getDid()), camera);
        }
    }

    /** Binds the TCP and UDP ports and returns once listening. */
    public synchronized void start() throws IOException {
        if (tcp != null) {
            throw new IllegalStateException("already started");
        }
        for (int attempt = 0; ; attempt++) {
            ServerSocket server = new ServerSocket();
            try {
                server.bind(new InetSocketAddress(bindAddress, requestedPort));
                udp = new DatagramSocket(new InetSocketAddress(bindAddress, server.getLocalPort()));
                tcp = server;
                break;
            } catch (BindException e) {
                server.close();
                if (requestedPort != 0 || attempt == 20) {
                    throw e;
                }
            }
        }
        running = true;
        daemon(this::acceptSessions, "standin-accept").start();
        daemon(this::answerSearches, "standin-search").start();
    }

    /** The port it listens on (TCP and UDP). */
    public synchronized int getPort() {
        return tcp != null ? tcp.getLocalPort() : requestedPort;
    }

    /** Closes the ports and all sessions (the apps see them closed by the remote side). */
    public synchronized void stop() {
        running = false;
        if (tcp != null) {
            try {
                tcp.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            udp.close();
        }
        for (Connection c : connections) {
            c.abort();
        }
    }

    /**
     * Runs one camera until killed: --did D --password P [--name N] [--model M] [--port 32100]
     * [--sensor-types 16,17,37 (the sensor type codes it can pair)] [--events N (recorded events)].
     */
    public static void main(String[] args) throws Exception {
        String did = null;
        String password = null;
        String name = "Stand-in camera";
        String model = "STANDIN";
        int port = 32100;
        int[] sensorTypes = {};
        int events = 0;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            if (value == null) {
                usage();
            }
            switch (args[i]) {
                case "--did":
                    did = value;
                    break;
                case "--password":
                    password = value;
                    break;
                case "--name":
                    name = value;
                    break;
                case "--model":
                    model = value;
                    break;
                case "--port":
                    port = Integer.parseInt(value);
                    break;
                case "--sensor-types":
                    sensorTypes = Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
                    break;
                case "--events":
                    events = Integer.parseInt(value);
                    break;
                default:
                    usage();
            }
        }
        if (did == null || password == null) {
            usage();
        }
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        CameraServer server = new CameraServer(port);
        StandInCamera camera = new StandInCamera(did, password, name, model);
        camera.setSensorTypes(sensorTypes);
        camera.addEvents(events);
        server.add(camera);
        server.start();
        System.out.println("Stand-in camera " + did + " (" + model + ", \"" + name + "\") on "
                + server.bindAddress + ":" + server.getPort() + " TCP+UDP");
        Thread.currentThread().join();
    }

    private static void usage() {
        System.err.println("usage: java standin.CameraServer --did D --password P"
                + " [--name N] [--model M] [--port 32100] [--sensor-types 16,17,37] [--events N]");
        System.exit(2);
    }

    private static String key(String did) {
        return did.toUpperCase(Locale.ROOT);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void acceptSessions() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                daemon(() -> serve(socket), "standin-session").start();
            } catch (IOException e) {
                if (tcp.isClosed()) {
                    return;
                }
            }
        }
    }

    /** Answers the handshake, then reads the session's frames until it ends. */
    private void serve(Socket socket) {
        Connection connection = null;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] did = new byte[length];
            in.readFully(did);
            StandInCamera camera;
            synchronized (cameras) {
                camera = cameras.get(key(new String(did, StandardCharsets.UTF_8)));
            }
            OutputStream out = socket.getOutputStream();
            out.write(camera == null ? 6 : 0);
            out.flush();
            if (camera == null) {
                return;
            }
            socket.setSoTimeout(0);
            connection = new Connection(camera, socket);
            connections.add(connection);
            if (!running) {
                return;
            }
            connection.readFrames(in);
        } catch (IOException e) {
            // the session ended
        } finally {
            if (connection != null) {
                connections.remove(connection);
                connection.abort();
            } else {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // closed anyway
                }
            }
        }
    }

    private void answerSearches() {
        byte[] buf = new byte[512];
        while (running) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII);
                if (!text.equals(SEARCH_REQUEST)) {
                    continue;
                }
                List<StandInCamera> hosted;
                synchronized (cameras) {
                    hosted = new ArrayList<>(cameras.values());
                }
                for (StandInCamera camera : hosted) {
                    byte[] answer = ("did=" + camera.getDid() + ";model=" + camera.getModel()
                            + ";name=" + camera.getName()).getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            } catch (IOException e) {
                if (udp.isClosed()) {
                    return;
                }
            }
        }
    }

    /** One accepted session of a camera: its socket, IOCTRL parsing, auth and video state. */
    static final class Connection {
        private final StandInCamera camera;
        private final Socket socket;
        private final OutputStream out;
        private final ByteArrayOutputStream ioctrl = new ByteArrayOutputStream();
        // guarded by this
        private boolean authenticated;
        private boolean closing;
        private Thread video;
        private int videoQuality;

        Connection(StandInCamera camera, Socket socket) throws IOException {
            this.camera = camera;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized boolean isAuthenticated() {
            return authenticated;
        }

        synchronized void setAuthenticated() {
            authenticated = true;
        }

        /** Sends an IOCTRL packet [u32 type][u32 length][payload] on channel 0. */
        void sendIoctrl(int type, byte[] payload) {
            byte[] packet = new byte[8 + payload.length];
            putLe32(packet, 0, type);
            putLe32(packet, 4, payload.length);
            System.arraycopy(payload, 0, packet, 8, payload.length);
            send(0, packet);
        }

        /** Sends one video frame on channel 1 (recorded events' playback); false once the session is gone. */
        boolean sendVideoFrame(byte[] frame) {
            return send(1, frame);
        }

        /** Starts (or, if running, retunes) the video frames on channel 1. */
        synchronized void startVideo(int quality) {
            videoQuality = quality;
            if (video == null && !closing) {
                video = daemon(this::streamVideo, "standin-video");
                video.start();
            }
        }

        synchronized void stopVideo() {
            video = null;
            notifyAll();
        }

        /** Ends the session after what was sent: the app reads it, then sees the end of the stream. */
        void close() {
            synchronized (this) {
                if (closing) {
                    return;
                }
                closing = true;
                video = null;
                notifyAll();
            }
            synchronized (out) {
                try {
                    socket.setSoTimeout(DRAIN_TIMEOUT_MS);
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                    // already gone
                }
            }
        }

        /** Closes the socket at once. */
        void abort() {
            synchronized (this) {
                closing = true;
                video = null;
                notifyAll();
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // closed anyway
            }
        }

        /** Reads the app's frames until the end of the stream; IOCTRL packets go to the camera. */
        void readFrames(DataInputStream in) throws IOException {
            byte[] header = new byte[5];
            while (true) {
                in.readFully(header);
                int length = le32(header, 1);
                if (length < 0 || length > MAX_FRAME) {
                    return;
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                if (header[0] == 0 && !isClosing()) {
                    ioctrl.write(payload);
                    if (!handleIoctrl()) {
                        return;
                    }
                }
            }
        }

        /** Hands each complete IOCTRL packet to the camera; false on a malformed header. */
        private boolean handleIoctrl() {
            byte[] bytes = ioctrl.toByteArray();
            int off = 0;
            while (bytes.length - off >= 8 && !isClosing()) {
                int type = le32(bytes, off);
                int length = le32(bytes, off + 4);
                if (length < 0 || length > MAX_FRAME) {
                    return false;
                }
                if (bytes.length - off - 8 < length) {
                    break;
                }
                byte[] payload = new byte[length];
                System.arraycopy(bytes, off + 8, payload, 0, length);
                off += 8 + length;
                camera.handle(this, type, payload);
            }
            ioctrl.reset();
            ioctrl.write(bytes, off, bytes.length - off);
            return true;
        }

        /** The session is ending or has ended. */
        synchronized boolean isClosing() {
            return closing;
        }

        private void streamVideo() {
            Thread me = Thread.currentThread();
            while (true) {
                int quality;
                synchronized (this) {
                    if (video != me) {
                        return;
                    }
                    quality = videoQuality;
                }
                if (!send(1, camera.nextFrame(quality))) {
                    return;
                }
                synchronized (this) {
                    long end = System.currentTimeMillis() + FRAME_INTERVAL_MS;
                    long left = FRAME_INTERVAL_MS;
                    while (left > 0 && video == me) {
                        try {
                            wait(left);
                        } catch (InterruptedException e) {
                            return;
                        }
                        left = end - System.currentTimeMillis();
                    }
                }
            }
        }

        /** Sends one frame [u8 channel][u32 length][payload]; false once the session is gone. */
        private boolean send(int channel, byte[] payload) {
            byte[] frame = new byte[5 + payload.length];
            frame[0] = (byte) channel;
            putLe32(frame, 1, payload.length);
            System.arraycopy(payload, 0, frame, 5, payload.length);
            synchronized (out) {
                if (isClosing()) {
                    return false;
                }
                try {
                    out.write(frame);
                    out.flush();
                    return true;
                } catch (IOException e) {
                    abort();
                    return false;
                }
            }
        }
    }
}
