/*
 * Drives one fixed playlist screen: it lists tracks in a RecyclerView, relays transport, shuffle
 * and repeat controls to a bound AudioService, and offers per-track ringtone, share, metadata and
 * cache-download actions. The playlist is either built from resource arrays in onCreate or, when
 * expandable, requested from Audio350017_PlaylistManager by intent and received through
 * PlaylistManagerReceiver broadcasts. The playlist, audioService and cacheService fields are the
 * state all handlers share, and playerConnection may swap in the service's own playlist object.
 * onStart binds both services and registers four receivers; onStop may save, then unbinds and
 * unregisters them, so broadcasts only arrive in between.
 */
package com.torvilia.nickyjamxremix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio350017 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackContextMenuListener {

    private static boolean sFirstLaunch = true;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, restored in onCreate, and compared with the no_track string by
     * AudioServiceReceiver to decide whether a stop or an empty update should blank the title.
     */
    private String statusText;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset; both skip that work
     * while it is still null.
     */
    private View trackInfoView;

    /**
     * When true, the next refreshList or player-service connection starts track 0, and the branch
     * that acts on it clears the flag, so the automatic start happens once per setting. onCreate
     * resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu, held only when needRefreshAction kept it in the menu and
     * null otherwise. updateRefreshAction and hideRefreshAction expand or collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to expand the refresh action made while refreshMenuItem did not exist
     * yet. onCreateOptionsMenu replays it once the item is found, and the flag survives recreation
     * through the StartProgressWhenActionReady key.
     */
    private boolean startProgressWhenReady;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * material style name.
     */
    private static AndromoActivity.ActivityParentChecker parentChecker =
            new AndromoActivity.ActivityParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles once, and both share paths use
     * it to build the fallback listening_to text with the app title.
     */
    int defaultSourceId = -1;

    /**
     * The activity's view of the tracks. It can become the very object the service holds, when
     * playerConnection adopts a same-source service playlist, so later changes to its index or
     * modes are then seen by both.
     */
    private Playlist playlist;
    /**
     * Phase of the blink while paused; flipped on every BlinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for active and inactive controls. Both start at the same value, so the indicators look
     * alike until applyThemeColors derives them from the toolbar theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Each flag gates one context-menu entry and the matching branch of onContextItemSelected; the
     * ringtone entry additionally needs hasTelephony to be true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Keeps the share item in the options menu and forces it to show as an action; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean showShareAction = true;
    /**
     * Whether the refresh item stays in the options menu. It follows playlistExpandable in
     * onCreate and survives recreation as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * Set when bindService is called for the player, so onStart doesn't bind a second time before
     * onServiceConnected sets serviceBound; onStop clears it together with the unbind.
     */
    private boolean bindRequested = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables such as
     * showTrackInfo's dialog work run on that thread's looper whatever thread posts them.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured near the end of onCreate; stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * Contents and scroll position of the track-info dialog. They are filled before showDialog(2),
     * written to the bundle in onSaveInstanceState and read back in onCreate, so the dialog
     * reopens with the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a metadata lookup for this item is pending; a saved non-null value makes
     * onCreate treat the restore as a track-info restore and request the playlist with a max age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    ActionTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; showTrackInfo sets it and the dialog's OK and
     * cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Started on each cache-service connection and cancelled in onStop, so a sync pass is tied to
     * the current binding.
     */
    private CacheSyncTask cacheTask;

    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader cacheLookupTask;

    /**
     * Uri whose status page previously failed; isNewHtml refuses it so a live-stream lookup for it
     * is skipped. Declared volatile so a write from any thread is seen by the main thread, and
     * saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Ringtone request parked across the storage-permission prompt or the write-settings screen:
     * the code is the context-menu group (1 ringtone, 2 notification, 3 alarm) and the index is
     * the track; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Asks the playlist manager to read the saved file. maxAgeMillis is sent as the maximum age in
     * milliseconds, and the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.LOAD");
        intent.setClass(this, Audio350017_PlaylistManager.class);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
                "Audio350017_playlist.json");
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // Only the request is sent here; the outcome arrives later at PlaylistManagerReceiver,
        // which onStart must already have registered for the broadcast to be seen.
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.EXPAND");
        intent.setClass(getApplicationContext(), Audio350017_PlaylistManager.class);
        // The builder is given identity, source and the stored modes but no tracks; the four
        // resource-array ids below travel with the request instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio350017/playlist_822471_681005_350017";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The descriptor goes into the manager's static current-playlist slot before the service
        // starts, and PlaylistManagerReceiver reads the expanded result back from the same slot on
        // PLAYLIST_EXPANDED.
        Audio350017_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio350017_track_files);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio350017_track_titles);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio350017_track_descriptions);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio350017_track_types);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
                "Audio350017_playlist.json");
        // SAVE_AFTER_EXPANDING asks for the result to be written to the same JSON file name that
        // loadPlaylist and savePlaylist use.
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows refresh progress now, or defers it until the options menu exists; the EXPANDED
        // broadcast, or an ERROR_EXPANDING status, hides it again.
        updateRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.SAVE");
        intent.setClass(this, Audio350017_PlaylistManager.class);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
                "Audio350017_playlist.json");
        // The playlist to write travels through the static slot rather than the intent, so it is
        // placed there before startService sends the SAVE request.
        Audio350017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The preference file name has no per-activity part, so any activity that opens the same name
     * reads and writes the same REPEAT_MODE and PLAYLIST_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.torvilia.nickyjamxremix.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name wins, defaulting to OFF when the key is absent; Enum.valueOf throws
     * IllegalArgumentException if the stored text names no RepeatMode constant. The playlist,
     * service and OFF fallbacks apply only when no value was read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to every holder in turn: the service, the local playlist, the indicator
     * icon and the preference file, written with commit so it is stored before returning. A null
     * or empty message keeps the change silent, which the options-menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK tint the indicator with activeColor, OFF and any other value with
     * inactiveColor; only ONE_TRACK swaps to the repeat-one icon. Without an indicator view
     * nothing happens.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The activity's playlist is reshuffled whenever SHUFFLE is chosen. The service's copy is
     * reshuffled only when hasSameItemsAs reports it differs from the activity's order, or when the
     * activity has no playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode2, String message) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode2;
            if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // With no service playlist only the local list, the rows, the indicator and the preference
        // are updated.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode2;
            if (shuffleMode2 == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameItemsAs(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // this.recyclerView must already be set by onCreate; all rows are rebound after the order
        // or mode change.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateShuffleIndicator(shuffleMode2);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE with commit, so a later getShuffleMode in
                // expandPlaylist or the playlist receiver picks up the new mode.
                edit.putString("PLAYLIST_MODE", shuffleMode2.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it inactive; SHUFFLE only changes the tint to
     * activeColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode2) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode2) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences and repaints the two indicators; called after the playlist
     * or the service connection changes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set by playerConnection from the binder and cleared only in onDestroy; every use checks it
     * for null because it stays null until the first connection.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and the unbind or disconnect; playTrack binds again when it
     * is false.
     */
    private boolean serviceBound = false;

    /**
     * Bound in onStart through cacheConnection. While it is null, download and delete requests
     * fall back to started-service intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Reacts to the player's broadcasts only while the service is playing this playlist's source,
     * so state from another playlist never reaches this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio350017.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.STATE");
                intent.getIntExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name. Preparing and Playing show the pause button, Stopped and Paused
                // show the play button, and only Paused starts the blinking time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Audio350017.this.audioService != null) {
                            Audio350017.this.setTrackTitle(Audio350017.this.audioService.getNowPlayingText());
                        }
                        Audio350017.this.updateControlVisibility(true);
                        Audio350017.this.stopBlinking();
                        if (Audio350017.this.seekBar != null) {
                            Audio350017.this.seekBar.setProgress(0);
                        }
                        Audio350017.this.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        Audio350017.this.resetProgress();
                        Audio350017.this.updateControlVisibility(false);
                        Audio350017.this.stopBlinking();
                        // On Stopped the title is blanked unless it already shows the no_track
                        // text, which is left so the empty state keeps its message.
                        if (Audio350017.this.statusText != null
                                && !Audio350017.this.statusText.equals(Audio350017.this.getString(R.string.no_track))) {
                            Audio350017.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio350017.this.updateSeekBar();
                        Audio350017.this.updateControlVisibility(true);
                        Audio350017.this.stopBlinking();
                        break;
                    case Paused:
                        Audio350017.this.updateControlVisibility(false);
                        Audio350017.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Any state change rebinds all rows.
                RecyclerView.Adapter adapter = Audio350017.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio350017.this.seekBar != null) {
                    // The position uses the same unit as the seek bar's max, which updateSeekBar
                    // sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.torvilia.nickyjamxremix.extra.SEEK_POSITION", 0);
                    Audio350017.this.seekBar.setProgress(seekPosition);
                    Audio350017.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text becomes an empty title when the
                // service is stopped and the title isn't the no_track text, matching the Stopped
                // branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio350017.this.getString(R.string.no_track);
                } else if (Audio350017.this.audioService != null && Audio350017.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio350017.this.statusText != null && !Audio350017.this.statusText.equals(Audio350017.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio350017.this.setTrackTitle(nowPlayingText);
            } else if (!"com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.torvilia.nickyjamxremix.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio350017.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.torvilia.nickyjamxremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Turns the playlist manager's answers into the activity's playlist: LOADED and EXPANDED adopt
     * the manager's static current playlist, NOT_LOADED starts an expansion, and an ERROR status
     * may end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean equals =
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                            action);
            int handToService = 1;
            if (equals) {
                // handToService starts at 1 and drops to 0 when there is no bound service, or when
                // the service already holds a playlist from a different source. In those cases the
                // service keeps what it has. A non-zero flag therefore also proves audioService is
                // non-null at the setPlaylist call further down.
                if (Audio350017.this.audioService == null || Audio350017.this.audioService.getPlaylist() != null && !Audio350017.this.audioService.getPlaylist().isSameSource(Audio350017.this.playlist)) {
                    handToService = 0;
                }
                // Modes from preferences override whatever the loaded file held, so the user's
                // last shuffle and repeat choice wins.
                Playlist.RepeatMode repeatMode = Audio350017.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio350017.this.getShuffleMode();
                // The manager leaves its result in a static slot; a null there leaves the current
                // playlist and the service untouched.
                Playlist loaded = Audio350017_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio350017.this.playlist = loaded;
                    Audio350017.this.playlist.repeatMode = repeatMode;
                    Audio350017.this.playlist.shuffleMode = shuffleMode;
                    Audio350017.this.syncServicePlaylist(Audio350017.this.playlist);
                    Audio350017.this.refreshList();
                    Audio350017.this.updateModeIndicators();
                    // The freshly loaded playlist is written back at once through savePlaylist,
                    // carrying the preference modes applied above.
                    Audio350017.this.savePlaylist();
                    if (handToService != 0) {
                        Audio350017.this.audioService.setPlaylist(Audio350017.this.playlist);
                        Audio350017.this.audioService.startPosition = 0;
                    }
                    // Redraws progress for the newly adopted playlist, then restarts the pause
                    // blink if the service sits paused on this source.
                    Audio350017.this.updateSeekBar();
                    if (Audio350017.this.audioService != null && Audio350017.this.isPlayingThisPlaylist() && Audio350017.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio350017.this.startBlinking();
                    }
                }
            } else if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // With nothing loaded from the saved file, the playlist is rebuilt by expanding
                // the resource arrays; the EXPANDED broadcast then completes the round trip.
                Audio350017.this.expandPlaylist();
            } else if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same rule as the LOADED branch: handToService stays 1 only when the service
                // exists and holds no playlist or one from the same source.
                if (Audio350017.this.audioService == null || Audio350017.this.audioService.getPlaylist() != null && !Audio350017.this.audioService.getPlaylist().isSameSource(Audio350017.this.playlist)) {
                    handToService = 0;
                }
                Playlist.RepeatMode repeatMode2 = Audio350017.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio350017.this.getShuffleMode();
                Playlist expanded = Audio350017_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    // The expanded list isn't saved here, since expandPlaylist already sent
                    // SAVE_AFTER_EXPANDING with the request.
                    Audio350017.this.playlist = expanded;
                    Audio350017.this.playlist.repeatMode = repeatMode2;
                    Audio350017.this.playlist.shuffleMode = shuffleMode2;
                    Audio350017.this.syncServicePlaylist(Audio350017.this.playlist);
                    Audio350017.this.refreshList();
                    Audio350017.this.updateModeIndicators();
                    if (handToService != 0) {
                        Audio350017.this.audioService.setPlaylist(Audio350017.this.playlist);
                        Audio350017.this.audioService.startPosition = 0;
                    }
                }
                // Progress ends even when the slot held no playlist.
                Audio350017.this.hideRefreshAction();
            } else if (!"com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action) && "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.ERROR".equals(
                    action)) {
                // STATUS names a PlaylistStatus constant; only ERROR_EXPANDING has a visible
                // effect, stopping the refresh progress, while load and save errors are ignored
                // here.
                String statusString = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio350017.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareSync();
                // If the service's list already equals this.playlist, the new list goes over as
                // is. Otherwise the service list's index is kept when its item still matches
                // getCurrentItem, else the playing item is searched in the new list by item and
                // then by uri. Example: the service list's index is -1 but the service plays X,
                // and the new list holds X at 5, so 5 is selected.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSameSource(newPlaylist)) {
                        // A list from another source is never replaced; the method returns before
                        // setPlaylist.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list so it records whether that
                // track is playing.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all; the list is then handed over
            // without any index matching.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when playing is true and the
     * service is on this playlist, so a true flag for another playlist still shows play.
     */
    private void updateControlVisibility(boolean playing) {
        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service object comes from the binder's serviceRef; the cast expects the player
            // service to return a ServiceBinder.
            Audio350017.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio350017.this.serviceBound = true;
            Audio350017.this.updateSeekBar();
            if (Audio350017.this.isPlayingThisPlaylist() && Audio350017.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio350017.this.startBlinking();
            }
            // Three cases: a non-empty same-source service list replaces this.playlist and the
            // adapter's list, so both hold the same object; a non-empty list from another source
            // is left alone; an empty or missing service list receives this.playlist. Autoplay is
            // turned off in the first and last cases.
            if (Audio350017.this.playlist != null && Audio350017.this.audioService != null) {
                Playlist servicePlaylist = Audio350017.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio350017.this.playlist.isSameSource(servicePlaylist)) {
                        Audio350017.this.playlist = servicePlaylist;
                        Audio350017.this.audioService.startPosition = 0;
                        Audio350017.this.audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio350017.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio350017.this.audioService.setPlaylist(Audio350017.this.playlist);
                    Audio350017.this.audioService.startPosition = 0;
                    Audio350017.this.audioService.setAutoPlay(false);
                }
                // A pending start plays track 0 only now that the service exists, then clears the
                // flag.
                if (Audio350017.this.pendingRefresh) {
                    Audio350017.this.playTrack(0);
                    Audio350017.this.pendingRefresh = false;
                }
            }
            Audio350017.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio350017.this.serviceBound = false;
        }
    };

    private AudioCacheServiceReceiver cacheReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A finished download asked for with AUTOPLAY plays that track; a status change
            // redraws the rows.
            if ("com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if (intent.getBooleanExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false)
                        && Audio350017.this.playlist != null) {
                    // The FROM_URI extra is matched by uri; a download for a track not in this
                    // playlist gives -1 and nothing plays.
                    int index = Audio350017.this.playlist.indexOfUri(
                            intent.getStringExtra("com.torvilia.nickyjamxremix.extra.FROM_URI"));
                    if (index != -1) {
                        Audio350017.this.playTrack(index);
                    }
                }
            } else if ("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Audio350017.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio350017.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            // The cache is loaded from "Audio350017_cache.dat" as soon as the service connects.
            Audio350017.this.cacheServiceBound = true;
            Audio350017.this.cacheService.requestLoad("Audio350017_cache.dat");
            // A new sync pass starts with each connection; its activity field is set before
            // execute because doInBackground reaches the playlist and both services through it.
            Audio350017.this.cacheTask = new CacheSyncTask();
            Audio350017.this.cacheTask.activity = Audio350017.this;
            Audio350017.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio350017.this.cacheServiceBound = false;
            Audio350017.this.cacheLookupTask = null;
        }
    };

    /**
     * These views are looked up lazily by the setters and updateControlVisibility; onStop nulls
     * trackTitleView and seekBar so they are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background color last received from the toolbar swatch and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Whether the track arrays need expansion by the playlist manager; it picks the load path in
     * onCreate, the save in onStop and the reload in onRestart, and survives recreation as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio350017.this.currentTimeView != null) {
                // blinkVisible starts false, so the first tick hides the time, the second shows
                // it, and so on for as long as the timer runs.
                if (Audio350017.this.blinkVisible) {
                    Audio350017.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio350017.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio350017.this.blinkVisible = !Audio350017.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the seek bar's message queue and reposts itself every 1000 ms only while the
            // service reports playing, so the loop ends by itself on pause or stop. A position of
            // -1 shows 0:00.
            if (Audio350017.this.audioService != null) {
                if (Audio350017.this.seekBar != null) {
                    int position = Audio350017.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio350017.this.seekBar.setProgress(position);
                        Audio350017.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio350017.this.seekBar.setProgress(position);
                        Audio350017.this.setCurrentTime("0:00");
                    }
                    if (Audio350017.this.audioService.isPlaying()) {
                        Audio350017.this.seekBar.postDelayed(Audio350017.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing before currentTimeView is found; otherwise makes the time visible, so
        // stopping during a hidden phase doesn't leave it blank.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
        // label.
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler and the music_controls stub, since onCreate looks
        // both up and uses the recycler without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the ringtone, notification and alarm types have a name. Any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material style name.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio350017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-cases the activity type and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed ad load, the content ad is placed in contentAdLayout, as onCreate also
        // does.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio350017_activity_title);
        // The controls live in a ViewStub. With NO_ID as the inflated id, the inflated root keeps
        // the id from its own layout; if inflation yields nothing the stub is hidden.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control gets this activity as click listener; onClick tells them apart by view id,
        // and missing views are skipped.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once per instance, since the field keeps its value once it is no longer -1.
        if (this.defaultSourceId == -1) {
            this.defaultSourceId = AppTitles.getDefaultSourceId(this);
        }
        // True when a track-info dialog was showing or a metadata lookup was in progress
        // before recreation.
        boolean restoringTrackInfo = false;
        // Restores the saved track-info, status and refresh state before the playlist is
        // requested, because the load path below reads showingTrackInfo and restoringTrackInfo.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Putting the saved status back through setTrackTitle writes it into the title
                // view right away.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingRefresh = false;
        // The manager is asked again only when it isn't already loading; a load still in flight
        // from before recreation broadcasts its result to the receiver registered in onStart.
        if (!Audio350017_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio350017_track_types,
                    R.array.Audio350017_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // maxAgeMillis is 86400000, that is 24 × 60 × 60 × 1000 ms or one day, on an
                // ordinary start, and 0 when a track-info dialog or lookup is being restored.
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, with no manager round trip, and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio350017/playlist_822471_681005_350017";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this, R.array.Audio350017_track_files, R.array.Audio350017_track_titles,
                                R.array.Audio350017_track_descriptions, R.array.Audio350017_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes expandability and a restore
            // keeps the saved flags; a running expansion gets its refresh progress shown again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio350017_track_types,
                        R.array.Audio350017_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio350017_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Reads the default display from the window service; rotation stays -1 when no display is
        // returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the spinner shown while the metadata lookup
        // runs; both are managed dialogs opened with showDialog and filled in onPrepareDialog.
        switch (id) {
            case 2:
                this.trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing showingTrackInfo keeps the dialog out of the saved
                                // state, so it isn't treated as open after recreation.
                                Audio350017.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio350017.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup and clears trackInfoItem, so
                        // onSaveInstanceState won't persist a lookup the user gave up;
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // creates a new one.
                        if (Audio350017.this.trackInfoTask != null) {
                            Audio350017.this.trackInfoTask.cancel(true);
                            Audio350017.this.trackInfoTask = null;
                            Audio350017.this.trackInfoItem = null;
                            Audio350017.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private void showConfirmDialog(String str, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // The same listener receives OK and Cancel; callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(str)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * statusText is recorded even when the title view can't be found, so the text still reaches
     * the saved state.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * True only when the service exists, this.playlist exists, and isSameSource matches it against
     * the service's playlist, which may itself be null.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null || this.playlist == null
                || !this.playlist.isSameSource(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private void refreshList() {
        if (this.recyclerView != null) {
            // The adapter is made once, with this activity as click and context-menu listener;
            // later calls only hand it the current playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(
                        new AudioListAdapter(this, this, this, this.playlist,
                                R.layout.audio_list_row_audio350017));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's own preference file; listIndex is the first fully
            // visible row saved by savePlaylistState, so the list reopens at that row, or row 0
            // when nothing was saved.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending start plays track 0 when the service is stopped, or paused on another
            // source; a service busy with this playlist is left alone. The flag is cleared either
            // way.
            if (this.pendingRefresh && this.playlist != null && this.audioService != null) {
                boolean sameSource = this.playlist.isSameSource(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameSource)) {
                    playTrack(0);
                }
                this.pendingRefresh = false;
            }
        }
    }

    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Playback starts only when the adapter has an item at the index and the service is bound;
        // otherwise only the local current index moves.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // The play intent carries TRACK_INDEX; the service list was set just before, so the
            // index refers to this playlist.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updateSeekBar fetch the now-playing
            // text again.
            this.trackTitleView = null;
            // When unbound, the same play intent is also used to bind; updateSeekBar then runs
            // from onServiceConnected rather than here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private boolean isNewHtml(String str) {
        // True for a non-null uri that differs from the last one whose status page failed; null
        // never counts as new.
        return str != null && !str.equals(this.lastBadHtml);
    }

    private boolean cachedFileExists(String uri) {
        // Needs a bound cache service and a non-empty uri; the service maps the uri to a path that
        // is then checked on disk.
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    private void fillStreamTrackInfo(AudioItem item, ListenerStats metadata) {
        String info;
        // ListenerStats.empty() is compared by identity as the no-data marker. With stats, the
        // title gains the stream title after two line separators, e.g. Radio and Song give Radio,
        // a blank line, then Song, and the info lines are joined by separators: online or offline,
        // current and unique listeners, peak, max and bitrate.
        if (metadata != null && metadata != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            info = "";
        }
        this.trackInfoShoutcast = info;
        // Artist, album and year are blanked so onPrepareDialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        // Task and item are cleared at once, before the post, so a recreation in between won't
        // treat the lookup as still pending.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.mainHandler != null) {
            // Posting keeps the dialog work on mainHandler's thread whatever thread calls in; it
            // removes the spinner, fills the fields, scrolls to the top and opens dialog 2.
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio350017.this.removeDialog(3);
                    Audio350017.this.fillStreamTrackInfo(item, metadata);
                    Audio350017.this.trackInfoScrollY = 0;
                    Audio350017.this.showingTrackInfo = true;
                    Audio350017.this.showDialog(2);
                    Audio350017.this.isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers Audio350017TrackInfoCallback and Audio350017FallbackRunnable call these
    // three around filling the fields.
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Resets the saved scroll so the next dialog opens at the top.
     */
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Nothing to hide here: onPrepareDialog shows or hides each section from the fields.
    void hideTrackInfoViews() {
    }

    /**
     * Only the ringtone, notification and alarm types are accepted, because
     * getTypeName throws for other values.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        // Without mounted external storage, nothing is started and only a toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams can't become ringtones. The ringtone type is also refused when
                    // hasTelephony is false.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type; its RINGTONE_SET or ERROR broadcast is filtered
                        // for ringtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // Group id encodes the action and item id the track index, which onContextItemSelected
        // reads back; an invalid index gives no header and no entries. Track info needs an item,
        // and the ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache groups (11-19, handled in onContextItemSelected) only fit files that can
            // be downloaded; 15 plays like 14, so it is not offered twice.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(14, index, 0, R.string.audio_context_menu_play);
                contextMenu.add(16, index, 0, R.string.audio_context_menu_pause);
                contextMenu.add(17, index, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, index, 0, R.string.audio_context_menu_restart);
                contextMenu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Example: choosing Download on row 4 arrives as group 12 with item id 4. An id of -1
        // carries no track and goes straight to the base handler.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent shareIntent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                if (this.showRingtoneOption) {
                    // The group number (1 to 3) becomes the pending request code. Group 3 maps to
                    // the alarm type.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.showShareOption) {
                    if (this.playlist != null) {
                        // The share text names the item, falling back to the listening_to text
                        // with the app title; a missing playlist or item shows a toast instead.
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText =
                                        getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultSourceId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting trackInfoItem before showDialog(3) is what makes onPrepareDialog
                        // start the lookup; the item is also written to the saved state while
                        // pending.
                        this.trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            // Arguments are the uri, false and autoplay; with autoplay true, the
                            // DOWNLOADED or ALREADY_IN_CACHE broadcast plays the track through
                            // cacheReceiver.
                            this.cacheService.downloadFile(item.uri, false, true);
                        } else {
                            // Without a bound cache service, the download is sent as a
                            // started-service intent. AUTOPLAY matches the third downloadFile()
                            // argument: true for group 11, false for group 12.
                            Intent intent = new Intent(
                                    "com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            // Same as group 11 with autoplay off, so the file is only fetched.
                            this.cacheService.downloadFile(item.uri, false, false);
                        } else {
                            Intent intent = new Intent(
                                    "com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound service; without it the choice is consumed silently.
                if (!(this.playlist == null || this.cacheService == null)) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause, like stop below, acts only when the row is the current track of the list
                // the service plays; other rows do nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameSource(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameSource(this.audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                // Restart on the playing row makes the service seek to 0 and resets the cached
                // progress when the cache service is bound; on any other row only the cached
                // progress resets, which needs the cache service. Rows redraw only when something
                // changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (!this.playlist.isSameSource(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId)) {
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                    } else {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            // Delete works bound or not, falling back to a DELETE intent.
                            this.cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.torvilia.nickyjamxremix.AudioCache.action.DELETE");
                            intent.setClass(getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds title (artist, album, year), leaving out empty parts and their commas, e.g. title
        // Song, artist A and album B give Song (A, B); a remote item adds a space and its uri.
        // With no title the uri alone is used, and with neither the listening_to text gets an
        // empty argument.
        boolean hasYear = false;
        String text = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            StringBuilder sb = new StringBuilder(audioItem.title);
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (hasArtist || hasAlbum || hasYear) {
                sb.append(" (");
                if (hasArtist) {
                    sb.append(artist);
                    if (hasAlbum) {
                        sb.append(", ");
                        sb.append(album);
                    }
                    if (hasYear) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (hasAlbum) {
                    sb.append(album);
                    if (hasYear) {
                        sb.append(", ");
                        sb.append(year);
                    }
                } else if (hasYear) {
                    sb.append(year);
                }
                sb.append(")");
            }
            if (audioItem.isRemote()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(audioItem.uri);
            }
            text = sb.toString();
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            text = audioItem.uri;
        }
        return getString(R.string.listening_to, text);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings check, so it counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // The pending request is stored before the dialog so the settings-screen result can resume
        // it; declining, any other button and cancelling all clear it.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio350017.this.pendingRequestCode = -1;
                                Audio350017.this.pendingTrackIndex = -1;
                                return;
                            // The system settings screen returns to
                            // onActivityResult with request code 50.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri points the system screen at this app; its return
                                // goes to onActivityResult with code 50.
                                intent.setData(Uri.parse("package:com.torvilia.nickyjamxremix"));
                                Audio350017.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Audio350017.this.pendingRequestCode = -1;
                                Audio350017.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio350017.this.pendingRequestCode = -1;
                Audio350017.this.pendingTrackIndex = -1;
            }
        });
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Records the request, then checks storage permission. Without it, either a rationale
        // dialog leads to requestPermissions or the request goes out directly; the request code is
        // the group, so onRequestPermissionsResult maps it back to a ringtone type.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio350017.this.pendingRequestCode = -1;
                                        Audio350017.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio350017.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio350017.this.pendingRequestCode);
                                        return;
                                    default:
                                        Audio350017.this.pendingRequestCode = -1;
                                        Audio350017.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio350017.this.pendingRequestCode = -1;
                        Audio350017.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Groups map to the RingtoneManager types. The pending values are cleared once the
            // service is started.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen; if the permission is now granted and a request is
        // pending, it resumes at the storage check, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setRingtoneWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 map to the RingtoneManager types. Only a granted first result
        // starts the service.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every code, whether the grant succeeded or not.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Controls are told apart by id; a null view is ignored.
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode2 = getRepeatMode();
                    Playlist.RepeatMode repeatMode;
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode2) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    return;
                case R.id.next:
                    // When the service plays this playlist, next goes to the service; otherwise
                    // only the local current index advances and the rows redraw, with no playback.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        // Play hands the service this playlist and starts at its current index, or
                        // 0 without a playlist, with player type 0.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                                this.audioService.getClass());
                        intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.prev:
                    // Previous follows the same split as next.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this,
                                this.audioService.getClass());
                        startService(intent);
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareItem;
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is set only when the refresh entry is kept, and a deferred progress
        // request is replayed now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        Intent intent;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
                // Refresh saves the list position first, then expands the playlist again from the
                // resource arrays.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.repeat_mode_all:
                // Repeat entries need a playlist; without one they fall back to the base handler.
                if (this.playlist == null) {
                    return super.onOptionsItemSelected(menuItem);
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.repeat_mode_off:
                if (this.playlist == null) {
                    return super.onOptionsItemSelected(menuItem);
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                if (this.playlist == null) {
                    return super.onOptionsItemSelected(menuItem);
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.share:
                String str = "";
                // Share text: with a loaded track, the service's now-playing text, skipped if
                // empty or no_track, plus the uri for a remote item; else the local current item;
                // and if still empty, the app title fallback.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        str = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, AppTitles.getTitle(this, this.defaultSourceId));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                // Shuffle entries break out of the switch, so after the change the base handler's
                // result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedShuffleId;
        // Ticks the submenu items that match the stored modes each time the menu opens; any repeat
        // mode other than ALL_TRACKS and ONE_TRACK ticks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedShuffleId = R.id.shuffle_mode_off;
                } else {
                    checkedShuffleId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(checkedShuffleId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedRepeatId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showToast(String str) {
        // One Toast is reused, with its text replaced on each call; empty or null text shows
        // nothing.
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    private void savePlaylistState() {
        // Saves the first fully visible row, or 0 when none is, to this activity's own preferences
        // for refreshList, plus the playlist's player state and current index when a playlist
        // exists.
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void updateRefreshAction() {
        // Expands the refresh action view when the item exists; otherwise records the request so
        // onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void applyThemeColors(int accentColor) {
        // accentColor -1 derives activeColor from the toolbar theme's primary color; other values
        // are used directly. inactiveColor comes from getSecondaryColor with the theme and
        // activeColor, or equals activeColor when no toolbar theme resolves.
        if (accentColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, themeId));
            }
        } else {
            this.activeColor = accentColor;
        }
        this.inactiveColor = this.activeColor;
        int themeId2 = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, themeId2), this.activeColor);
        }
        // Play, pause, prev, next and the time and title texts take activeColor; both mode
        // indicators start inactive until updateModeIndicators repaints them by mode.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color, so the control bar keeps its background; the
        // foreground still goes to applyThemeColors, where -1 selects the theme path.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position for the next refreshList.
        savePlaylistState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows each section only when its field is non-empty, e.g. a stream with a blank
        // artist hides the artist heading, line and text.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after layout, once the scroll view has
                        // its content.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio350017.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem: a live stream whose uri isn't
            // lastBadHtml uses RemoteMetadataTask, a known-bad live stream shows info at once with
            // empty stats, an asset uses AssetMetadataTask, and anything else StreamMetadataTask
            // on the uri.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        // When the status page fails, the helper keeps the uri in lastBadHtml, so
                        // the page is skipped next time.
                        RemoteMetadataTask streamTask = new RemoteMetadataTask(new Audio350017LoadCallback(this, item));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.trackInfoItem = item;
                // The listener clears the lookup marks, so a recreated activity won't start it
                // again; missing tags leave album, artist and year empty.
                TrackInfoListener fileListener = new Audio350017TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(fileListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The asset path is folder/uri, or the uri alone when the folder is null
                        // or empty; e.g. folder music and uri a.mp3 give music/a.mp3. Without a
                        // playlist, Playlist.ASSET_FOLDER is the folder.
                        String folder = this.playlist != null ? this.playlist.folder : Playlist.ASSET_FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio350017FallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask remoteTask = new StreamMetadataTask(fileListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the spinner is dismissed and the failure is toasted.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio350017FailureRunnable(this));
            }
        }
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call, then disables it unless the service plays this
        // playlist.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // Max is the service duration; a position or duration of -1 shows as 0:00. The
                // progress loop starts only while playing.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                String str = "0:00";
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    str = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(str);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    str = TimeFormatter.format(duration);
                } else {
                    str = "0:00";
                }
                setTotalTime(str);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; they seek the service when it plays this playlist, and
                    // the time label follows the drag in any case once the service exists.
                    if (fromUser && Audio350017.this.audioService != null) {
                        if (Audio350017.this.isPlayingThisPlaylist()) {
                            Audio350017.this.audioService.seekTo(progress);
                        }
                        Audio350017.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows play or pause to match the service.
            updateControlVisibility(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // trackInfoItem is stored only while a lookup is pending, which onCreate treats as a
        // track-info restore.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so the reopened dialog returns
            // to where the user was.
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, after refreshing ads: an EXPANDED
        // status re-expands, SAVED reloads with a one-day max age, and any other status does
        // nothing.
        if (this.playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio350017_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound once; bindRequested blocks a repeat while the connection is pending.
        // The START intent carries player type 0.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.torvilia.nickyjamxremix.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its connection loads the cache
        // file and starts CacheSyncTask.
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, which onStop restores, so a
        // start never registers one twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter(
                    "com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter intentFilter4 = new IntentFilter(
                    "com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED");
            intentFilter4.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter4.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.cacheReceiver, intentFilter4);
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter(
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction(
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction(
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction(
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction(
                    "com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Before the player connects this disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (this.playlistExpandable && !Audio350017_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync pass is cancelled before the unbind, so its loop stops at the next
        // isCancelled check.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        if (this.cacheReceiver != null) {
            unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so lookups after a restart find the current views, and the
        // refresh progress collapses.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A pending lookup is cancelled and its item dropped; audioService is cleared here as
        // well.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's items in line with the player and the stored files.
    final class CacheSyncTask extends AsyncTask {
        Audio350017 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // canAccessCache follows NetworkUtils.isWifiConnected, so without Wi-Fi every
                // downloaded entry is marked invalid below whether or not its file exists;
                // canDownload gates starting queued downloads.
                boolean canAccessCache = NetworkUtils.isWifiConnected();
                boolean canDownload = NetworkUtils.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean playingThis = this.activity.playlist.isSameSource(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // the playingThis checks below keep status writes for the current item off.
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop stops early once cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry stays valid only with Wi-Fi and its file on
                                // disk.
                                if (cacheItem.downloaded && !(canAccessCache && this.activity.cachedFileExists(uri))) {
                                    this.activity.cacheService.setFileValid(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the network is up,
                                // skipping live streams; a PLAYING or STREAMING entry that isn't
                                // the service's current item becomes STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; when neither, continue leaves it
                            // unchanged.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file-validity pass runs.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.containsItem(uri) && this.activity.cacheService.getItem(uri).downloaded
                                    && !(canAccessCache && this.activity.cachedFileExists(uri))) {
                                this.activity.cacheService.setFileValid(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether any entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass, or one with no changes, leaves the list as it is; otherwise all
            // rows rebind.
            if (!this.isCancelled() && (Boolean) result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
