/*
 * Runs RemoteMetadataTask against a local HttpServer and records what reaches its callbacks. serve
 * installs one handler for every path that logs the path and User-Agent, then replies with a given
 * status and body. fetch starts the task on a URL, waits up to 20 seconds for the background work,
 * then idles the main looper so callbacks posted there run and land in calls. One test expects a
 * single request for /7.html whose comma-separated body fills the stats; the other expects a 404
 * to yield an error for the stream URL and then the shared empty stats.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    /**
     * Filled on the server's handler thread while the test thread reads it, hence a thread-safe
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A fresh server on a free loopback port for each test, stopped after it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The "/" context matches every path; a second call on the same server throws because that
     * context already exists, so each test calls it once.
     */
    private void serve(final int status, String body) {
        final byte[] bytes = body.getBytes();
        server.createContext("/", exchange -> {
            // Logs entries such as "/7.html Mozilla/..."; a missing header appears as "null".
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String fetch(String path) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        RemoteMetadataTask task = new RemoteMetadataTask(new RemoteMetadataTask.LoadCallback() {
            @Override
            public void onLoaded(ListenerStats stats) {
                calls.add(stats);
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add(failedUrl + " " + code);
            }
        });
        task.execute(url);
        // get throws TimeoutException after 20 seconds; it returns once the background work is
        // done, but the result callback is posted to the main looper, hence the idle.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void liveStreamStatsComeFromSevenHtmlBesideTheStream() throws Exception {
        // Fields in order: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate, then the
        // title.
        serve(200, "<html><body>12,1,40,100,9,128,Band, The - Song, Live</body></html>");
        fetch("/live");

        assertEquals(1, requests.size());
        // The task was given /live, yet the only request went to /7.html; the message shows the
        // actual entry on failure.
        assertTrue(requests.get(0), requests.get(0).startsWith("/7.html Mozilla"));
        assertEquals(1, calls.size());
        ListenerStats stats = (ListenerStats) calls.get(0);
        assertEquals(12, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(40, stats.peakListeners);
        assertEquals(100, stats.maxListeners);
        assertEquals(9, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        // The title keeps its own commas: everything after the sixth field is one value.
        assertEquals("Band, The - Song, Live", stats.getStreamTitle());
    }

    @Test
    public void missingStatusPageReportsStreamUrlOnceThenEmptyStats() throws Exception {
        serve(404, "not here");
        String url = fetch("/live");

        assertEquals(2, calls.size());
        // The error reports the stream URL, not the status page's, with code -3.
        assertEquals(url + " -3", calls.get(0));
        // assertSame requires empty() to hand back one shared instance.
        assertSame(ListenerStats.empty(), calls.get(1));
    }
}
