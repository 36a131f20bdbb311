/*
 * Tests the Audio350008 screen end to end against a local HTTP server that serves a playlist file,
 * a station status page and a remote track sent in two parts. No service runs by itself here.
 * next() takes the intents the screen started, and runManager, runService and the FileDownloader
 * steps run them by hand on the test thread, each followed by idle() so main-looper work catches
 * up. The server threads and the tests share statusPageCode, statusPageHits and the stall latch,
 * which lets a test make the status page fail or hold a download part-way. setUp leaves each test
 * with a loaded five-row list.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio350008Test extends ScreenHost<Audio350008> {
    private static final String HOST = "http://127.0.0.1:8642";
    /**
     * REMOTE is the row-2 track that the cache test downloads.
     */
    private static final String REMOTE = HOST + "/remote.ogg";
    /**
     * 30000 zero bytes. The downloaded file's length is checked against this, and the first 1000
     * are sent before the stall.
     */
    private static final byte[] AUDIO = new byte[30000];
    /**
     * Extra on PLAY intents naming the row to play. It is read with -1 as the missing value, so an
     * absent index fails the assertions.
     */
    private static final String INDEX = "com.torvilia.nickyjamxremix.extra.TRACK_INDEX";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private HttpServer server;
    /**
     * Read by server threads and set by tests, hence volatile. A non-200 value makes the status
     * page fail while its body is still sent.
     */
    private volatile int statusPageCode = 200;
    /**
     * Counts status-page requests across server threads, whether they succeed or not.
     */
    private final AtomicInteger statusPageHits = new AtomicInteger();
    /**
     * A count of 0 lets /remote.ogg send straight through. A test swaps in a count-1 latch to hold
     * back the rest of the file until it counts down; the field is volatile so the handler thread
     * sees the new latch.
     */
    private volatile CountDownLatch stall = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        // The track arrays name the media host on 127.0.0.1:8642 (res/values/media_host.xml).
        server = HttpServer.create();
        // A backlog of 0 leaves the queue length to the system default.
        whenPortFree(() -> server.bind(new InetSocketAddress("127.0.0.1", 8642), 0));
        // A pool of threads, so a held /remote.ogg response does not block the playlist or the
        // status page.
        server.setExecutor(Executors.newCachedThreadPool());
        // A one-entry m3u whose track, Host - First, becomes the fifth row after EXPAND.
        server.createContext("/playlist.m3u", exchange -> reply(exchange, 200,
                ("#EXTM3U\n#EXTINF:2,Host - First\n" + HOST + "/one.mp3\n").getBytes()));
        server.createContext("/7.html", exchange -> {
            statusPageHits.incrementAndGet();
            // The body goes out with whatever code the test chose, so a failure shows only in the
            // status.
            reply(exchange, statusPageCode, "<html><body>3,1,7,100,5,128,Station - Song</body></html>".getBytes());
        });
        // Sends part of the file, then waits while a test holds it back.
        server.createContext("/remote.ogg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced, then 1000 bytes are flushed so the client is already
            // receiving before the wait. await returns after 10 s even if never released, and the
            // rest of the file follows.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                out.flush();
                stall.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException ignored) {
            }
        });
        // Started before the screen opens, since EXPAND fetches the playlist from it.
        server.start();
        // Every asset descriptor reads as one source, whose tags the tests set.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        open(Audio350008.class, 60000);
        // No saved playlist yet: LOAD finds none, so the screen asks for EXPAND.
        runManager("LOAD");
        runManager("EXPAND");
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a held handler finish; stop(0) then closes without
        // waiting.
        stall.countDown();
        server.stop(0);
    }

    /**
     * Every body here is non-empty, which matters: a length of 0 would make sendResponseHeaders
     * use chunked encoding. Closing the stream ends the exchange.
     */
    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The next intent started for the given service; other started services are passed over. */
    private Intent next(Class<?> type) {
        Intent intent;
        // Intents that do not match are taken off the queue and lost, so the order of calls
        // matters. An empty queue ends in an AssertionError.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (type.getName().equals(intent.getComponent().getClassName()))
                return intent;
        throw new AssertionError("no intent for " + type.getSimpleName());
    }

    /** Runs the manager's queued intents in order, up to the first with the given action. */
    private void runManager(String action) {
        Intent intent;
        do {
            intent = next(Audio350008_PlaylistManager.class);
            // Each intent gets a new IntentService instance and runs synchronously on the test
            // thread. idle then runs the queued main-looper work.
            Robolectric.buildIntentService(Audio350008_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            // Stops after the first intent whose action ends in .action.<action>. Earlier ones,
            // such as a LOAD ahead of an EXPAND, are run on the way.
            idle();
        } while (!intent.getAction().endsWith(".action." + action));
    }

    /** Runs the next command the screen sent to AudioService. */
    private Intent runService(String action) {
        Intent intent = next(AudioService.class);
        // The action must belong to the very next AudioService intent. onStartCommand runs on the
        // shared audio instance with start id 1.
        assertEquals("com.torvilia.nickyjamxremix.audio.action." + action, intent.getAction());
        audio.onStartCommand(intent, 0, 1);
        idle();
        return intent;
    }

    /** Long-presses the row and picks the context-menu item with that label. */
    private void pick(int index, int label) {
        row(index).performLongClick();
        idle();
        // The long press shows the context menu as an AlertDialog. Items are matched by label text
        // rather than position, so rows with different menus still work.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(activity.getString(label))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(label));
    }

    /**
     * Waits for the track-info task the screen started, then for its dialog. Robolectric's
     * showDialog prepares a dialog only when it creates it, so the shown one is dropped first.
     */
    private void trackInfo(int index) throws Exception {
        activity.removeDialog(2);
        pick(index, R.string.audio_context_menu_track_info);
        // A null task means none was started, so only idle runs; otherwise get waits at most 10 s
        // for it.
        ActionTask<?, ?> task = activity.trackInfoTask;
        if (task != null)
            task.get(10, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Tags go on the single asset source set up in setUp, so they show for every asset-backed
     * track.
     */
    private static void tag(int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void playRow(int index) {
        row(index).performClick();
        // The click must send PLAY carrying that row's index.
        assertEquals(index, runService("PLAY").getIntExtra(INDEX, -1));
    }

    @Test
    public void opensWithTitleTracksControlsAndAdArea() {
        assertEquals(activity.getString(R.string.Audio350008_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Four tracks from the arrays plus the m3u's single entry.
        assertEquals(5, adapter().getItemCount());
        String[] titles = {"Tone A", "Tone B", "Remote track", "Live radio", "Host - First"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void expandedPlaylistIsSavedLoadedNextTimeAndRefreshedWithSpinner() {
        // The EXPAND in setUp left the saved file behind.
        assertTrue(new File(app.getFilesDir(), "Audio350008_playlist.json").exists());
        MenuItem refresh = menuItem(R.id.refresh);
        // The spinner stays until the manager has run EXPAND.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runManager("EXPAND");
        assertFalse(refresh.isActionViewExpanded());

        // Destroying the screen sends a SAVE. The new screen's LOAD restores the same five rows.
        controller.pause().stop().destroy();
        runManager("SAVE");
        controller = Robolectric.buildActivity(Audio350008.class).setup();
        activity = controller.get();
        runManager("LOAD");
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void rowTapPlaysTrackAndBarShowsItAndSeeks() {
        playRow(0);
        assertTrue(audio.isPlaying());
        assertEquals("Tone A", audio.getCurrentItem().title);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // A total of 1:00 matches the bar maximum of 60000 ms. A user seek to 30000 shows 0:30 and
        // moves the service at least that far.
        assertEquals("1:00", text(R.id.time_total));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(audio.getCurrentPosition() >= 30000);
    }

    @Test
    public void buttonsPauseBlinkSkipAndPlay() {
        playRow(0);
        activity.findViewById(R.id.pause).performClick();
        runService("PAUSE");
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // Only a change in visibility within 600 ms is checked, in whichever direction.
        int before = time.getVisibility();
        runFor(600);
        assertTrue(before != time.getVisibility());

        activity.findViewById(R.id.next).performClick();
        runService("NEXT");
        assertEquals("Tone B", audio.getCurrentItem().title);
        activity.findViewById(R.id.prev).performClick();
        runService("PREVIOUS");
        assertEquals("Tone A", audio.getCurrentItem().title);
        // Pausing and then pressing play sends PLAY with index 0, the paused track.
        activity.findViewById(R.id.pause).performClick();
        runService("PAUSE");
        activity.findViewById(R.id.play).performClick();
        assertEquals(0, runService("PLAY").getIntExtra(INDEX, -1));
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAndAreKept() {
        assertRowsShowTheirTracks();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertRowsShowTheirTracks();
        // The three taps walk the repeat cycle, and each step is checked in the toast, the
        // preference and the service.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(activity.getString(toasts[i]), toast());
            assertEquals(cycle[i].name(), pref("REPEAT_MODE"));
            assertEquals(cycle[i], audio.getRepeatMode());
        }
    }

    @Test
    public void optionsMenuSharesGoesToTrackSetsModesAndStops() {
        playRow(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text uses the service's now-playing text.
        assertEquals(activity.getString(R.string.listening_to, audio.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        shadowOf(activity).clickMenuItem(R.id.stop);
        runService("STOP");
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackInfoShowsAssetTagsAndStreamFiguresAndFailingPageOnce() throws Exception {
        // Artist and year are set on the shared asset source and must both appear in row 0's
        // dialog.
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        tag(MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(0);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("2001", dialogText(R.id.year_text));

        trackInfo(3);
        // Row 3's title comes from the status page. The message argument shows the actual title if
        // the check fails.
        assertTrue(dialogText(R.id.title_text), dialogText(R.id.title_text).endsWith("Station - Song"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_current_listeners, 3, 5)));

        // With 404 the status request fails. A toast appears and the dialog falls back to the
        // row's own title.
        statusPageCode = 404;
        trackInfo(3);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), toast());
        assertEquals("Live radio", dialogText(R.id.title_text));
        trackInfo(3);
        assertEquals("Live radio", dialogText(R.id.title_text));
        // Two hits in all, one successful and one failing; the last trackInfo does not ask again.
        assertEquals(2, statusPageHits.get());
    }

    @Test
    public void setAsAlarmAsksForSettingsAndStorageThenSetsIt() {
        // Storage is denied and settings are not writable, so both grants are needed, settings
        // first.
        shadowOf(app).denyPermissions(STORAGE);
        canWriteSettings(false);
        pick(1, R.string.audio_context_menu_alarm_sound);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button leads to the system screen for writing settings.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is requested only after RESULT_OK from settings. The answer goes back with the
        // request code the screen used.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Granting sends the chosen row-1 item, Tone B, to SetRingtoneService, which is run by
        // hand to set the alarm.
        Intent set = next(SetRingtoneService.class);
        assertEquals("Tone B", ((AudioItem) set.getParcelableExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM")).title);
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().get().onHandleIntent(set);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackSendsItsTitle() {
        pick(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Tone A"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheMenuDownloadsPlaysCancelsAndDeletes() throws Exception {
        // A complete download: the latch is open, FileDownloader runs synchronously, and the file
        // gets all 30000 bytes.
        pick(2, R.string.audio_context_menu_download);
        Intent download = next(FileDownloader.class);
        Robolectric.buildIntentService(FileDownloader.class, download).create().get().onHandleIntent(download);
        idle();
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(AUDIO.length, file.length());
        assertTrue(cache.getItem(REMOTE).downloaded);

        // Download-and-play sends PLAY for row 2.
        pick(2, R.string.audio_context_menu_download_and_play);
        assertEquals(2, runService("PLAY").getIntExtra(INDEX, -1));

        pick(2, R.string.audio_context_menu_delete_download);
        // Deletion is not immediate, so the test polls until the file is gone.
        waitFor(() -> !file.exists());

        // This time the server holds the file after 1000 bytes, keeping the download running on
        // its own thread.
        stall = new CountDownLatch(1);
        pick(2, R.string.audio_context_menu_download);
        Intent start = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, start).create().get();
        Thread running = new Thread(() -> downloader.onHandleIntent(start));
        running.start();
        // Cancel is picked only once the cache reports DOWNLOADING.
        waitFor(() -> cache.getStatus(REMOTE) == CacheItem.CacheState.DOWNLOADING);
        pick(2, R.string.audio_context_menu_cancel_download);
        // The cancel intent goes to the same downloader instance, with start id 2, while its first
        // intent is still running.
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        // Releasing the server lets the held transfer return. join waits up to 5 s, and the status
        // must end as CANCELLED.
        stall.countDown();
        running.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(REMOTE));
    }

    @Test
    public void recreationKeepsTrackInfoAndTitleAndRestartReloads() throws Exception {
        // The shown title and the open info dialog must survive recreation.
        playRow(0);
        String title = text(R.id.track_title);
        tag(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        trackInfo(0);

        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(title, text(R.id.track_title));
        // Android restores the shown dialog from the Bundle; Robolectric does not, so it is shown again.
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        // The album tag set before recreation must still be in the dialog shown again.
        assertEquals("Tones", dialogText(R.id.album_text));
        // The recreated screen loads the saved list and gets the same five rows.
        runManager("LOAD");
        assertEquals(5, adapter().getItemCount());

        // Stopping sends SAVE, and restarting LOADs the list back.
        controller.pause().stop();
        runManager("SAVE");
        controller.restart();
        runManager("LOAD");
        // The artist must still show when the screen is recreated while tags are being read.
        assertEquals("Tone Maker", text(recreateWhileReadingTags(), R.id.artist_text));
    }
}
