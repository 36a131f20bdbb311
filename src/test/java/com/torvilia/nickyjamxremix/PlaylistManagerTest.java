/*
 * Exercises six playlist-manager IntentServices by running their intents directly on the test
 * thread, then reading the last broadcast and the status each manager stores in shared
 * preferences. A local HttpServer on a free port serves an M3U list, an RSS feed and a slow
 * endpoint that blocks until the release latch opens. That lets EXPAND fetch remote sources and
 * lets a CANCEL arrive mid-fetch. ArraysManager supplies the track arrays that an EXPAND intent
 * names by resource id. Tests cover saving and loading with age limits, expanding mixed sources,
 * cancellation, load errors, and Playlist's repeat-mode navigation.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast prefix of Audio349997_PlaylistManager, equal to
     * prefix(Audio349997_PlaylistManager.class); extras use EXTRA, which is the same for every
     * manager.
     */
    private static final String PM = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.";
    private static final String EXTRA = "com.torvilia.nickyjamxremix.PlaylistManager.extra.";

    /** The manager with its four track arrays (resource ids 1-4) given by the test. */
    public static class ArraysManager extends Audio349997_PlaylistManager {
        /**
         * Set by each test before the service is built; arrays[id - 1] holds files, titles,
         * descriptions and track types for ids 1 to 4 as expandIntent passes them.
         */
        static String[][] arrays;

        /**
         * Wraps the real Resources so only getStringArray changes; any id outside 1 to 4 indexes
         * past the arrays and throws.
         */
        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    return arrays[id - 1];
                }
            };
        }
    }

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * requested opens once the slow handler is entered, so CANCEL is sent only with the fetch
     * under way; release lets that handler reply and is opened again in tearDown so a waiting
     * handler thread ends.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port, and base is built from the bound one so the served list and
        // feed point back here; the cached pool keeps a blocked slow request from holding up
        // others.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The test later expects Song One and two.mp3 from this list as items 1 and 2 of the
        // expanded playlist.
        serve("/list.m3u", "#EXTM3U\n#EXTINF:61,Song One\n" + base + "/one.mp3\n#EXTINF:-1,Song Two\n" + base + "/two.mp3\n");
        serve("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title><item><title>Episode 1</title>"
                + "<description>First</description><enclosure url=\"" + base + "/ep1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // Signals requested, waits up to 10 s for release, then sends an empty 200 reply.
        server.createContext("/slow.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens release first so a handler still waiting returns before stop(0) closes the server
        // at once.
        release.countDown();
        server.stop(0);
    }

    /**
     * Registers a context answering every request with body in UTF-8, its byte count sent as the
     * length.
     */
    private void serve(String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /**
     * Manager actions take the form prefix + "action." + name, as in PM + "action.LOAD".
     */
    private static Intent intent(String prefix, String action) {
        return new Intent(prefix + "action." + action);
    }

    /**
     * Resource ids 1 to 4 map to ArraysManager.arrays[0] to [3]; SAVE_AFTER_EXPANDING is why a
     * successful expand is followed by PLAYLIST_SAVED.
     */
    private Intent expandIntent(String filename) {
        return intent(PM, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Fails with an index error if nothing was broadcast; the list keeps every broadcast of the
     * test, so earlier actions' intents stay in it.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Two tracks, an asset and a file at a URL, with a cover image; the tests use it as saved
     * content and as a second copy with the same source.
     */
    private static Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio349997/playlist", "Songs");
        builder.coverImage = "cover.png";
        return builder.addTracks(new String[]{"a.mp3", "http://127.0.0.1:1/b.mp3"}, new String[]{"A", "B"},
                new String[]{"first", "second"}, new String[]{"asset", "file"}).build();
    }

    @Test
    public void savedPlaylistLoadsWhenFreshAndNotWhenTooOld() throws Exception {
        // Calling onHandleIntent directly runs each action synchronously on the test thread.
        IntentServiceController<Audio349997_PlaylistManager> pm = Robolectric.buildIntentService(Audio349997_PlaylistManager.class).create();
        Playlist saved = screenPlaylist();
        saved.setCurrentIndex(1);
        Audio349997_PlaylistManager.setCurrentPlaylist(saved);
        pm.get().onHandleIntent(intent(PM, "SAVE").putExtra(EXTRA + "FILENAME", "Audio349997_playlist.json"));
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio349997_PlaylistManager.readStatus(app));

        // Clearing the current playlist makes the later getPlaylist result come from the LOAD, not
        // from memory.
        Audio349997_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 86400000 ms is far above the time since the save, so the file counts as
        // FRESH.
        pm.get().onHandleIntent(intent(PM, "LOAD").putExtra(EXTRA + "FILENAME", "Audio349997_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio349997_PlaylistManager.readStatus(app));
        Playlist loaded = Audio349997_PlaylistManager.getPlaylist();
        assertTrue(loaded.isEqualTo(saved));
        assertEquals("audio", loaded.folder);
        assertEquals("cover.png", loaded.coverImage);
        assertEquals(AudioItem.Type.FILE, loaded.getItem(1).type);

        // Sleeping 20 ms makes the file older than the 10 ms limit of the next LOAD, which must
        // report STALE through PLAYLIST_NOT_LOADED.
        Thread.sleep(20);
        pm.get().onHandleIntent(intent(PM, "LOAD").putExtra(EXTRA + "FILENAME", "Audio349997_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // A file that does not exist reports NOT_FOUND; no max age is given here.
        pm.get().onHandleIntent(intent(PM, "LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesPlaylistAndFeedThenSaves() {
        // Three sources: an asset, the M3U with two songs and the feed with one episode; expanding
        // replaces the list and feed with their tracks, giving 1 + 2 + 1 = 4 items in that order.
        ArraysManager.arrays = new String[][]{{"intro.mp3", base + "/list.m3u", base + "/feed.xml"},
                {"Intro", "List", "Feed"}, {"d0", "d1", "d2"}, {"asset", "playlist", "feed"}};
        Audio349997_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio349997/playlist", null).build());
        IntentServiceController<ArraysManager> pm = Robolectric.buildIntentService(ArraysManager.class).create();
        pm.get().onHandleIntent(expandIntent("Audio349997_playlist.json"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // EXPANDED is second to last and SAVED last, since the save follows the expand.
        assertEquals(PM + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals("Audio349997/playlist", sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, Audio349997_PlaylistManager.readStatus(app));
        Playlist p = Audio349997_PlaylistManager.getPlaylist();
        assertEquals(4, p.size());
        assertEquals("intro.mp3", p.getItem(0).uri);
        assertTrue(p.getItem(0).isAsset());
        assertEquals("Song One", p.getItem(1).title);
        assertEquals(base + "/two.mp3", p.getItemUri(2));
        assertEquals("Episode 1", p.getItem(3).title);
        assertEquals("First", p.getItem(3).description);
        assertEquals(base + "/ep1.mp3", p.getItemUri(3));
        assertTrue(p.getItem(3).isDownloadable());
    }

    @Test
    public void cancelStopsExpandUnderWay() throws Exception {
        // A single source whose request blocks in the slow handler until release opens.
        ArraysManager.arrays = new String[][]{{base + "/slow.m3u"}, {"Slow"}, {""}, {"playlist"}};
        Audio349997_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio349997/playlist", null).build());
        IntentServiceController<ArraysManager> pm = Robolectric.buildIntentService(ArraysManager.class).create();
        // Expand runs on its own thread because it blocks in the fetch; the test thread waits on
        // requested, then delivers CANCEL through onStartCommand while the worker is still inside
        // onHandleIntent.
        Thread worker = new Thread(() -> pm.get().onHandleIntent(expandIntent("Audio349997_playlist.json")));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        pm.get().onStartCommand(intent(PM, "CANCEL"), 0, 2);
        // The worker must end within 10 s, before release opens, so the cancel and not the
        // server's reply ended the fetch.
        worker.join(10000);
        release.countDown();
        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio349997_PlaylistManager.readStatus(app));
        assertEquals(PM + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // A cancelled expand leaves no saved file even though SAVE_AFTER_EXPANDING was set.
        assertFalse(app.getFileStreamPath("Audio349997_playlist.json").exists());

        // After the cancel, a LOAD of the unsaved file reports CANCELLED_LOADING rather than
        // NOT_FOUND.
        pm.get().onHandleIntent(intent(PM, "LOAD").putExtra(EXTRA + "FILENAME", "Audio349997_playlist.json"));
        assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Each manager under test; index 0 is the one PM names.
     */
    private static final Class<?>[] MANAGERS = {Audio349997_PlaylistManager.class, Audio350000_PlaylistManager.class,
            Audio350003_PlaylistManager.class, Audio350008_PlaylistManager.class, Audio350017_PlaylistManager.class,
            Audio350020_PlaylistManager.class};

    /** The manager's action, broadcast and preferences prefix, e.g. "...Audio350000.PlaylistManager." */
    private static String prefix(Class<?> manager) {
        return "com.torvilia.nickyjamxremix." + manager.getSimpleName().replace("_", ".") + ".";
    }

    @SuppressWarnings("unchecked")
    private static IntentServiceController<IntentService> manager(Class<?> manager, Intent intent) {
        // Unchecked cast treating each listed class as an IntentService; the controller holds the
        // intent so handleIntent delivers it.
        return Robolectric.buildIntentService((Class<IntentService>) manager, intent).create();
    }

    private String storedStatus(Class<?> manager) {
        String name = prefix(manager);
        // The preferences file is named by the prefix without its trailing dot; a missing STATUS
        // key gives null.
        return app.getSharedPreferences(name.substring(0, name.length() - 1), 0).getString("STATUS", null);
    }

    @Test
    public void otherManagersLoadTheSavedPlaylist() throws Exception {
        new Playlist.PlaylistStorage(screenPlaylist()).write(app, "saved.json");
        // Starts at 1 because the Audio349997 manager's load is tested above; each other manager
        // must load the same file and store FRESH.
        for (int i = 1; i < MANAGERS.length; i++) {
            Class<?> m = MANAGERS[i];
            manager(m, intent(prefix(m), "LOAD").putExtra(EXTRA + "FILENAME", "saved.json")).handleIntent();
            assertEquals(prefix(m) + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
            assertEquals("FRESH", storedStatus(m));
        }
        // Each load sets that manager's own current playlist, checked here on the last one.
        assertNotNull(Audio350020_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void unreadableFileIsALoadErrorAndNoLongerLoading() throws Exception {
        // A file whose first line is not a header; every manager must report ERROR_LOADING both in
        // its broadcast and in its stored status.
        Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a header\n{}".getBytes(StandardCharsets.UTF_8));
        for (Class<?> m : MANAGERS) {
            manager(m, intent(prefix(m), "LOAD").putExtra(EXTRA + "FILENAME", "bad.json")).handleIntent();
            assertEquals(prefix(m) + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
            assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
            assertEquals("ERROR_LOADING", storedStatus(m));
        }
    }

    @Test
    public void expandAfterCancelIsReportedOnceAsCancelled() throws Exception {
        new Playlist.PlaylistStorage(screenPlaylist()).write(app, "saved.json");
        for (Class<?> m : MANAGERS) {
            manager(m, intent(prefix(m), "LOAD").putExtra(EXTRA + "FILENAME", "saved.json")).handleIntent();
            IntentServiceController<IntentService> pm = manager(m, intent(prefix(m), "EXPAND"));
            // CANCEL reaches the manager through onStartCommand before handleIntent runs the
            // queued EXPAND.
            pm.get().onStartCommand(intent(prefix(m), "CANCEL"), 0, 2);
            // Counting broadcasts first isolates those from the cancelled expand, which must be
            // exactly one ERROR carrying CANCELLED_EXPANDING.
            int sent = shadowOf(app).getBroadcastIntents().size();
            pm.handleIntent();
            List<Intent> after = shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size());
            assertEquals(1, after.size());
            assertEquals(prefix(m) + "broadcast.ERROR", after.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", after.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus(m));
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // Index 1 is the last of two tracks: with repeat off, a completed last track does not
        // advance; ONE_TRACK keeps index 1; ALL_TRACKS with a manual advance wraps to 0, and
        // previous goes back to 1.
        Playlist p = screenPlaylist();
        p.setCurrentIndex(1);
        assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // A fresh copy built the same way has the same source but not the state p has reached.
        Playlist other = screenPlaylist();
        assertTrue(other.isSameSource(p));
        assertFalse(other.isEqualTo(p));
    }
}
