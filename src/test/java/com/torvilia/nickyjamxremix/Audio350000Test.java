/*
 * Runs one shared set of playlist-screen tests against every screen listed in screens(), loading
 * each activity class by name. The same assertions thus cover each screen built from the same
 * code. Resources that differ per screen are looked up by suffix through res, and the saved-list
 * file is named after the screen. Beyond the single-screen checks, it also covers the time staying
 * shown while playing, the repeat preference set from the menu, the share type and the maximum age
 * the manager is asked to LOAD with.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The features of a playlist screen, each through the screen's own code: started from the launcher, its
 * services driven by hand (Robolectric runs none by itself), its remote tracks on the MediaHost
 * stand-in at the address the arrays name. Screens built from the same code run it by name.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio350000Test extends ScreenHost<Activity> {
    /**
     * {0} puts the screen name into each run's name, so a failure shows which screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row is one constructor argument. Adding a row whose name completes a class under
        // PKG runs every test on that screen.
        return Arrays.asList(new Object[][]{{"Audio350000"}, {"Audio350003"}});
    }

    private final String screen;

    public Audio350000Test(String screen) {
        this.screen = screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Class.forName returns Class<?>, hence the unchecked cast. A misspelled screen name fails
        // here with ClassNotFoundException before any test body runs.
        start((Class<? extends Activity>) Class.forName(PKG + screen));
    }

    @Test
    public void opensWithItsTitleTheArraysTracksTheControlsAndTheAdArea() {
        // The title resource is found by its suffix for the screen under test.
        assertEquals(app.getString(res("_activity_title", "string")),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The last entry is a playlist file; it became its two tracks.
        assertEquals(titles.length - 1 + 2, adapter().getItemCount());
        // Only the plain entries are compared by index; the playlist's own tracks are counted
        // above.
        for (int i = 0; i < titles.length - 1; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertNotNull(activity.findViewById(R.id.contentAdLayout));
    }

    @Test
    public void playlistIsExpandedWhenNoSavedOneAndRefreshExpandsAgainWithSpinner() throws Exception {
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions());
        // The saved file carries the screen's name, so the two screens keep separate lists.
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());

        // Only the refresh's manager actions are kept. It expands again without a LOAD, and the
        // list returns to its starting count.
        handled.clear();
        MenuItem refresh = menuItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertEquals(Arrays.asList("EXPAND"), managerActions());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(titles.length + 1, adapter().getItemCount());
    }

    @Test
    public void rowTapPlaysTheTrackTheBarShowsItAndTheSeekBarSeeks() throws Exception {
        play(2);
        assertTrue(audio.isPlaying());
        assertEquals(titles[2], audio.getCurrentItem().title);
        assertEquals(titles[2], text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A user seek to 3000 ms moves the service to 3000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        idle();
        assertEquals(3000, audio.getCurrentPosition());
        runFor(1000);
        assertTrue(bar.getProgress() > 3000);
        // The current-time label is the bar's progress formatted, so label and bar agree after
        // playback has moved on.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void buttonsPlayPausePreviousNextAndTheTimeBlinksOnlyWhilePaused() throws Exception {
        play(0);
        View time = activity.findViewById(R.id.time_current);
        // While playing the time must not blink: it is still visible after 1200 ms.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        runFor(1200);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused, the time is hidden by 600 ms, back by 1100 and hidden again by 1600, so the
        // blink keeps repeating.
        runFor(600);
        assertEquals(View.INVISIBLE, time.getVisibility());
        runFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        runFor(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming shows the time at once and keeps it shown.
        assertEquals(View.VISIBLE, time.getVisibility());
        runFor(1200);
        assertEquals(View.VISIBLE, time.getVisibility());

        // Next from track 0 gives track 1, and previous comes back to 0.
        tap(R.id.next);
        assertEquals(titles[1], audio.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals(titles[0], audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleWithToastsAreKeptAndTheServiceRepeatsTheTrack() throws Exception {
        // Shuffle must leave each row showing its own track.
        assertRowsShowTheirTracks();
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertRowsShowTheirTracks();
        tap(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), toast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), toast());
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        String shown = rowTitle(1);
        play(1);
        AudioItem playing = audio.getCurrentItem();
        assertEquals(shown, playing.title);
        // TRACK_MILLIS + 500 passes the track's end. Under ONE_TRACK the same item is current and
        // playing.
        runFor(TRACK_MILLIS + 500);
        assertTrue(audio.isPlaying());
        assertEquals(playing, audio.getCurrentItem());

        // Repeat steps on to all songs, then to OFF, and OFF is what is kept.
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), toast());
        tap(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), toast());
        assertEquals("OFF", pref("REPEAT_MODE"));
    }

    @Test
    public void optionsMenuSharesGoesToCurrentSetsModesAndStops() throws Exception {
        play(0);
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));

        option(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), toast());
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // ALL_TRACKS set from the menu reaches both the service and the kept preference.
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        option(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        option(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void trackInfoShowsTagsOrStationFiguresAndABadStatusPageIsAskedOnce() throws Exception {
        // Mapping every descriptor to "asset" gives each descriptor-backed track the artist set
        // here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        select(0, 6);
        Dialog dialog = infoDialog(titles[0]);
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        close(dialog);

        // Row 3 is a station. Its title and listener figures 3 and 5 are expected from its status
        // page.
        select(3, 6);
        dialog = infoDialog(titles[3]);
        assertTrue(text(dialog, R.id.title_text).endsWith("Stand-in Station - Live Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 5)));
        close(dialog);

        // A station without a status page: asked once, then the figures are no longer fetched.
        AtomicInteger asked = noStatusPage();
        select(3, 6);
        // The failure arrives after select returns, so the test polls for its toast.
        waitFor(() -> app.getString(R.string.unable_to_get_track_info).equals(toast()));
        close(infoDialog(titles[3]));
        select(3, 6);
        close(infoDialog(titles[3]));
        // One request only, over two selections.
        assertEquals(1, asked.get());
    }

    @Test
    public void setAsRingtoneAsksToWriteSettingsThenForStorageThenSetsTheTrack() throws Exception {
        canWriteSettings(false);
        // Confirms the helper took effect before the flow starts.
        assertFalse(Settings.System.canWrite(app));
        // Write-settings is asked first, by dialog and then the settings screen for a result. Only
        // a RESULT_OK from it leads to the storage request with code 1.
        select(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        canWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // pump delivers the set request, and the sound type shows the track became the ringtone.
        pump();
        assertEquals(RingtoneManager.TYPE_RINGTONE, soundType());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // Both allowed now: the alarm is set at once.
        select(1, 3);
        assertEquals(RingtoneManager.TYPE_ALARM, soundType());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareTrackSendsItsTitleAndAddress() throws Exception {
        select(2, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared as plain text, with the title followed by the track's uri.
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.listening_to, titles[2] + " " + adapter().getItem(2).uri), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheActionsDownloadPlayPauseRestartStopCancelAndDelete() throws Exception {
        // Item 11 is missing on rows 0 and 3 but is acted on for row 2.
        assertNull(contextItem(0, 11));
        assertNull(contextItem(3, 11));
        String uri = adapter().getItem(2).uri;
        select(2, 11);
        // After item 11 the track is cached to a file and is what the service plays.
        assertTrue(cache.getItem(uri).downloaded);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        assertEquals(uri, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());

        select(2, 16);
        assertTrue(audio.isPaused());
        select(2, 14);
        assertTrue(audio.isPlaying());
        runFor(1500);
        // After 1.5 s of play, item 18 puts the position back under 500 ms.
        select(2, 18);
        assertTrue(audio.getCurrentPosition() < 500);
        select(2, 17);
        assertTrue(audio.isStopped());

        select(2, 19);
        // Deletion finishes later, so the test polls until the entry is no longer downloaded.
        waitFor(() -> !cache.getItem(uri).downloaded);
        assertFalse(file.exists());
        // Item 12 downloads again but leaves playback stopped.
        select(2, 12);
        assertTrue(cache.getItem(uri).downloaded);
        assertTrue(audio.isStopped());
        // Forced to DOWNLOADING so that item 13 acts on it as on a running download.
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
        select(2, 13);
        // lastHandled picks the newest intent handled by FileDownloader, so intents for other
        // services in between do not shift it.
        Intent cancel = lastHandled(FileDownloader.class);
        assertEquals("com.torvilia.nickyjamxremix.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void recreationKeepsBarTitleOpenDialogAndBadStatusPageAndRestartLoadsTheSavedList() throws Exception {
        // Recreation must keep the playing title and the status-page failure while an info dialog
        // is open.
        play(0);
        AtomicInteger asked = noStatusPage();
        select(3, 6);
        close(infoDialog(titles[3]));
        select(0, 6);
        infoDialog(titles[0]);
        // Cleared so that maxAgeOfLoad reads the LOAD caused by recreation.
        handled.clear();
        controller.recreate();
        activity = controller.get();
        pump();
        assertEquals(titles[0], text(R.id.track_title));
        // With the info dialog open, the saved list is loaded whatever its age.
        assertEquals(0L, maxAgeOfLoad());
        select(3, 6);
        close(infoDialog(titles[3]));
        // The count is still 1, so the failure was remembered across recreation.
        assertEquals(1, asked.get());

        // A stop and restart saves the list, loads it and saves again.
        handled.clear();
        controller.stop();
        controller.restart();
        pump();
        assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), managerActions());
        // With no dialog open, the LOAD after restart accepts a list at most 86400000 ms, one day,
        // old.
        assertEquals(86400000L, maxAgeOfLoad());
        assertEquals(titles.length + 1, adapter().getItemCount());
        // The artist must still show when the screen is recreated while tags are being read.
        assertEquals("Tone Maker", text(recreateWhileReadingTags(), R.id.artist_text));
    }
}
