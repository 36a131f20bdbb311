/*
 * Tests AudioCacheService against a local HTTP server on a free port. One path serves a 20000-byte
 * file whole, and another sends 1000 bytes and then stalls on a latch. Robolectric only records
 * started services, so each test takes the next recorded intent, checks its target class and calls
 * the worker's onHandleIntent by hand. It then idles the main looper so that posted results land.
 * The tests cover download and delete, failure reporting, cancelling a running download, and the
 * cache map surviving a save and reload through a parcel.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.torvilia.nickyjamxremix.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * setUp fills the file with (byte) i, a pattern that wraps every 256 bytes, so a byte missing
     * or out of place at any offset breaks the comparison.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Counted down by the cancel test or by tearDown to let the stalled /slow.mp3 handler finish
     * its response.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < BODY.length; i++)
            BODY[i] = (byte) i;
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The length is given, so the response has a fixed size of 20000 bytes.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        // Sends part of the file, then stalls until the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client cannot know the size in
            // advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 1000);
            out.flush();
            try {
                // Waits up to 10 s, then writes the whole BODY after the first 1000 bytes; an
                // error, for example from a closed client, is ignored.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY);
            }
            catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Releasing the latch before stopping lets a still-stalled handler return instead of
        // waiting out its 10 s.
        release.countDown();
        server.stop(0);
    }

    private Intent nextService(Class<?> type) {
        // Intents are taken in start order, so each call consumes one; the assertion fails if the
        // next intent targets another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s, idling the main looper each time so that callbacks
        // posted by background work run; the final assert fails on timeout.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private void runDownload() {
        Intent intent = nextService(FileDownloader.class);
        // onHandleIntent runs on the calling thread, so the download has finished when this
        // returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runLoad() {
        Intent intent = nextService(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCachesFileAndDeleteRemovesIt() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/track.mp3";
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        runDownload();

        File file = new File(service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> AudioCacheService.BROADCAST_DOWNLOADED.equals(i.getAction())
                && uri.equals(i.getStringExtra(AudioCacheService.EXTRA_FROM_URI))));

        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 2);
        // Deletion is not done by the time onStartCommand returns, so the test polls for it.
        waitFor(() -> !service.getItem(uri).downloaded);
        assertFalse(file.exists());
        assertEquals(CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void failedDownloadIsReportedWithItsMessageAndFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/missing.mp3";
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
        runDownload();

        assertEquals(CacheState.ERROR, service.getStatus(uri));
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AudioCacheService.BROADCAST_ERROR.equals(i.getAction())).findFirst().get();
        // The server has no context for /missing.mp3 and answers 404, which the service reports
        // with the uri.
        assertEquals("HTTP 404 for " + uri, error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/slow.mp3";
        service.downloadFile(uri, false, false);
        Intent start = nextService(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        // The slow response blocks, so the download runs on its own thread while the test waits
        // for DOWNLOADING.
        Thread download = new Thread(() -> downloader.onHandleIntent(start));
        download.start();
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload starts a second FileDownloader intent. It is delivered to the same
        // downloader while its download is blocked, and then the latch is released so the stream
        // continues.
        downloader.onStartCommand(nextService(FileDownloader.class), 0, 2);
        release.countDown();
        download.join(5000);
        shadowOf(Looper.getMainLooper()).idle();

        // The cancelled download leaves its item as not downloaded and leaves no file behind.
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.getItem(uri).downloaded);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cacheMapSurvivesServiceRestart() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        String uri = base + "/track.mp3";
        controller.get().requestLoad("Test_cache.dat");
        runLoad();
        controller.get().downloadFile(uri, false, false);
        runDownload();
        String path = controller.get().getFilePath(uri);
        // Destroying the service starts AudioCacheSaver with the cache map.
        controller.destroy();

        // The map travels to the saver as a parcel, as between processes.
        Parcel parcel = Parcel.obtain();
        nextService(AudioCacheSaver.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent save = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader the AudioCacheMap extra could not be read back from the
        // parcel.
        save.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        parcel.recycle();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // A fresh service loads the same file name and finds the item downloaded at the same path.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.requestLoad("Test_cache.dat");
        runLoad();
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.hasFile(uri));
    }
}
