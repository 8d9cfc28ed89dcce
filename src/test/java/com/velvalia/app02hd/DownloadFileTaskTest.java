/*
 * Calls DownloadFileTask.doInBackground directly against a local HttpServer that has one context
 * per case: a whole file with a Content-Length, a body of unknown length, a body cut short, a slow
 * body for cancelling, and a 404. The expected result codes are 0 for success, the HTTP status for
 * an error response, and -1 for a broken transfer or a cancel. Every failure must leave no target
 * file. Progress updates are posted to the main looper, which the test idles to collect them.
 */
package com.velvalia.app02hd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** DownloadFileTask against a local HTTP server (com.sun.net.httpserver on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
    private HttpServer server;
    /**
     * 20000 bytes whose values follow i * 31 in the low 8 bits, so a shifted or partial copy fails
     * assertArrayEquals.
     */
    private final byte[] body = new byte[20000];
    private File target;

    /** Records the progress it is given. */
    static final class Task extends DownloadFileTask {
        final List<Integer> progress = new ArrayList<>();

        Task(String path) {
            super(RuntimeEnvironment.getApplication(), path);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Only the first value of each update is recorded, and the last recorded value is
            // expected to be 100.
            progress.add(values[0]);
        }
    }

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.bin");
        // Each test starts with no target file, so the exists() checks only see what the task
        // itself leaves behind.
        target.delete();
        // Port 0 lets the system choose a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/chunked", exchange -> {
            // A length of 0 makes HttpServer send a chunked body, so the client receives no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/short", exchange -> {
            // Promises 40000 bytes, sends 20000 and then closes the exchange, so the client sees a
            // body that ends early.
            exchange.sendResponseHeaders(200, body.length * 2L);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Twenty 1000-byte pieces sent 50 ms apart take about a second, which leaves time
                // to cancel midway.
                for (int off = 0; off < body.length; off += 1000) {
                    out.write(body, off, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 means no body is sent.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        Task task = new Task(target.getPath());
        // Runs on the test thread, so the result comes back directly without any executor.
        assertEquals(0, (int) task.doInBackground(url("/file")));
        // Runs the progress callbacks posted to the main looper before the progress list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(task.progress.isEmpty());
        assertEquals(100, (int) task.progress.get(task.progress.size() - 1));
    }

    @Test
    public void unknownLengthIsAcceptedWhole() throws Exception {
        Task task = new Task(target.getPath());
        // With no length known, everything that arrives until the body ends is taken as the whole
        // file.
        assertEquals(0, (int) task.doInBackground(url("/chunked")));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failuresLeaveNoFile() throws Exception {
        Task task = new Task(target.getPath());
        // The same task object is reused for all three failures, and the target must be absent
        // after each one.
        assertEquals(404, (int) task.doInBackground(url("/missing")));
        assertFalse(target.exists());
        // fewer bytes than Content-Length
        assertEquals(-1, (int) task.doInBackground(url("/short")));
        assertFalse(target.exists());
        // a body of unknown length that breaks off
        assertEquals(-1, (int) task.doInBackground(brokenChunkedUrl()));
        assertFalse(target.exists());
    }

    /** A one-shot server that starts a chunked body and closes the connection within it. */
    private String brokenChunkedUrl() throws Exception {
        // Listens on loopback with a backlog of 1. The port is chosen by the system and read back
        // for the URL.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept()) {
                InputStream in = client.getInputStream();
                int last = 0;
                int c;
                // Shifts each byte into last so that the four most recent bytes can be compared
                // with CR LF CR LF, the blank line that ends the request headers.
                while ((c = in.read()) != -1 && (last = last << 8 | c) != 0x0D0A0D0A) {
                    // skip the request up to its blank line
                }
                OutputStream out = client.getOutputStream();
                // Announces a chunk of hex 2000 bytes (8192) but sends only 4096 of them. The
                // try-with-resources then closes the socket in the middle of the chunk.
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2000\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(body, 0, 4096);
                out.flush();
            } catch (java.io.IOException e) {
                // the test fails on its own
            }
        });
        // As a daemon, this thread does not keep the JVM alive if the request never arrives.
        t.setDaemon(true);
        t.start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/broken";
    }

    @Test
    public void cancelAndDeleteMidwayStopsTheDownload() throws Exception {
        Task task = new Task(target.getPath());
        // Starts at 1 so that a thread which never set the result cannot pass as -1.
        AtomicInteger result = new AtomicInteger(1);
        Thread t = new Thread(() -> result.set(task.doInBackground(url("/slow"))));
        t.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until the first bytes reach the file, so the cancel lands in the middle of the
        // transfer. The 10 s deadline stops a stuck download from hanging the test.
        while (target.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertTrue(target.length() > 0);
        // Called from the test thread while doInBackground runs on t. It must stop that thread's
        // download and remove the partial file, as the assertions below check.
        task.cancelAndDelete();
        t.join(10000);
        assertEquals(-1, result.get());
        assertFalse(target.exists());
    }
}
