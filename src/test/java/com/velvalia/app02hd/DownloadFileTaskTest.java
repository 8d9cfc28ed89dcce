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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** DownloadFileTask against a local HTTP server (com.sun.net.httpserver on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {
    private HttpServer server;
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
            progress.add(values[0]);
        }
    }

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) (i * 31);
        }
        target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.bin");
        target.delete();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/chunked", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/short", exchange -> {
            exchange.sendResponseHeaders(200, body.length * 2L);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.flush();
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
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
        assertEquals(0, (int) task.doInBackground(url("/file")));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertFalse(task.progress.isEmpty());
        assertEquals(100, (int) task.progress.get(task.progress.size() - 1));
    }

    @Test
    public void unknownLengthIsAcceptedWhole() throws Exception {
        Task task = new Task(target.getPath());
        assertEquals(0, (int) task.doInBackground(url("/chunked")));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void httpErrorReturnsTheStatusAndWritesNothing() throws Exception {
        Task task = new Task(target.getPath());
        assertEquals(404, (int) task.doInBackground(url("/missing")));
        assertFalse(target.exists());
    }

    @Test
    public void incompleteFileIsDeleted() throws Exception {
        Task task = new Task(target.getPath());
        assertEquals(-1, (int) task.doInBackground(url("/short")));
        assertFalse(target.exists());
    }

    @Test
    public void cancelAndDeleteRemovesTheFile() throws Exception {
        Task task = new Task(target.getPath());
        assertEquals(0, (int) task.doInBackground(url("/file")));
        assertTrue(target.exists());
        task.cancelAndDelete();
        assertTrue(task.isCancelled());
        assertFalse(target.exists());
    }
}
