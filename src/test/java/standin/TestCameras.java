package standin;

import java.io.IOException;
import java.net.BindException;

/** Started {@link CameraServer}s hosting stand-in cameras, as the tests set them up. */
public final class TestCameras {
    private TestCameras() {
    }

    /** A started server on a free port (127.0.0.1) hosting these cameras. */
    public static CameraServer serve(StandInCamera... cameras) throws IOException {
        // Port 0 lets the system choose a free port; tests read it back with getPort.
        CameraServer server = host(new CameraServer(0), cameras);
        server.start();
        return server;
    }

    /**
     * A started server on this port (e.g. the app's own, 32100 of R.string.pppp_init_params)
     * hosting these cameras; the port may take a moment to be free after the last test, so a
     * BindException is retried every 100 ms, 50 times.
     */
    public static CameraServer serveOn(int port, StandInCamera... cameras) throws Exception {
        // Attempts 0 to 50 make 51 tries with 100 ms pauses, so about 5 s pass before the last
        // BindException is rethrown; each try builds a new server with the same cameras.
        for (int attempt = 0; ; attempt++) {
            CameraServer server = host(new CameraServer(port), cameras);
            try {
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static CameraServer host(CameraServer server, StandInCamera... cameras) {
        for (StandInCamera camera : cameras) {
            server.add(camera);
        }
        return server;
    }
}
