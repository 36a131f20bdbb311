/*
 * Drives AudioService under Robolectric with a three-track playlist whose shadowed tracks each
 * last TRACK_MILLIS. Tests send start intents through send() and move the main looper's clock with
 * runFor() so that track completion fires. setUp builds the playlist and starts AudioCacheService,
 * then registers that service's binder for binding. Only after that does it start AudioService and
 * hand it the playlist, so the cache binder is in place before the player exists. The tests check
 * what happens when a track ends under each repeat mode, the states broadcast, resuming after
 * pause, and playing from a cached file.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Length of every shadowed track in milliseconds; the tests wait TRACK_MILLIS + 100 so the
     * clock passes a track's end by a margin.
     */
    private static final int TRACK_MILLIS = 1000;

    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track the shadowed MediaPlayer is given lasts one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The shadowed MediaPlayer takes each item's duration from the provider above, whatever
        // its URL.
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem("http://127.0.0.1:8642/" + i + ".mp3", "Track " + i, null, AudioItem.Type.FILE));
        }
        playlist = new Playlist(items);
        playlist.id = "AudioServiceTest";
        // The service binds the cache service, as the app's manifest lets it.
        cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.onBind(null));
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
        // Runs the looper tasks queued by service creation and setPlaylist, so each test starts
        // from a settled service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the action as a start command with the track index extra, then idles so posted work
     * finishes before the test asserts; pause passes -1 as it names no track.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by millis, firing whatever the shadowed player scheduled in that
     * span, such as a track's completion.
     */
    private void runFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endedTrackIsFollowedAsTheRepeatModeSays() {
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Track 2 is the last of three; 1100 ms later it has ended, and ALL_TRACKS must wrap the
        // index to 0 and keep playing.
        send(service.getPlayAction(), 2);
        runFor(TRACK_MILLIS + 100);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Switching to ONE_TRACK while track 0 plays: when it ends the same item restarts, so the
        // position is back under half a track rather than at its end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        runFor(TRACK_MILLIS + 100);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < TRACK_MILLIS / 2);
    }

    @Test
    public void lastTrackEndingWithRepeatOffStopsAndEveryStateChangeNamesTheState() {
        // With repeatMode left unset, the end of the last track must stop playback and leave
        // Stopped in the playlist's state.
        send(service.getPlayAction(), 2);
        runFor(TRACK_MILLIS + 100);
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);

        // Gathers every STATE_CHANGED broadcast in order; the list must be exactly Preparing,
        // Playing, Stopped, so a repeated or missing state fails the test.
        List<AudioService.PlaybackState> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.torvilia.nickyjamxremix.extra.STATE")));
            }
        }
        assertEquals(Arrays.asList(AudioService.PlaybackState.Preparing, AudioService.PlaybackState.Playing,
                AudioService.PlaybackState.Stopped), states);
    }

    @Test
    public void playButtonAfterPauseResumesTheTrackWhereItWas() {
        // Plays track 1 for 400 ms, pauses, then sends play with the current index; a position of
        // at least 400 shows it resumed instead of restarting at 0.
        send(service.getPlayAction(), 1);
        runFor(400);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.getCurrentPosition() >= 400);
    }

    @Test
    public void downloadedTrackPlaysFromItsCachedFileNotItsUrl() {
        // Marks track 1's URI as cached at a path and valid, then lets the shadowed player know
        // only that path; isPlaying can pass only if the service opened the file, and isStreaming
        // must be false.
        String uri = playlist.getItemUri(1);
        String path = "/sdcard/cache/1.mp3";
        cache.setFilePath(uri, path);
        cache.setFileValid(uri, true);
        // Only the cached file is known to the player: the URL would fail to load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(path))
                ? new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0) : null);

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }
}
