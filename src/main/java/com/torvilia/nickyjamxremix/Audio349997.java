/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, skip, shuffle and repeat choices to a bound AudioService as start
 * intents. Playback state comes back through broadcast receivers that are registered in onStart
 * and removed in onStop, and they update the seek bar, the title, the play/pause buttons and the
 * list rows. A second bound AudioCacheService backs the per-track download, delete and restart
 * actions, and a CacheSyncTask started on connection brings cache entries in line with playback.
 * Loading and expanding the playlist run in a separate playlist manager service, whose result
 * arrives by broadcast; context-menu entries also set sound types after permission checks, fetch
 * track info into a dialog, and share text.
 */
package com.torvilia.nickyjamxremix;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * Acts as the click listener for its own control buttons and as the adapter's track click and
 * context-menu listener, so all row and button input ends up in this class's methods.
 */
public class Audio349997 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
  /**
   * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
   * fills or triggers it on every show. DIALOG_ALBUM_INFO shows the gathered track info;
   * DIALOG_WAIT is the spinner shown while a metadata task runs.
   */
  static final int DIALOG_ALBUM_INFO = 2;
  static final int DIALOG_WAIT = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending sound request once the user returns.
   */
  private static final int REQUEST_SETTINGS = 50;
  private static boolean firstRun = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
   */
  private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Last toolbar background colour from onToolbarSwatchReady, applied to the music controls bar.
   */
  private int toolbarColor;
  /**
   * -1 means unresolved; onCreate fills it from AppTitles, and share actions use it for fallback
   * text when nothing else is available.
   */
  int appNameResId = -1;
  /**
   * Group code (1 ringtone, 2 notification, 3 alarm) of a sound request that waits on a permission
   * step, with pendingIndex holding its track index. -1 means nothing is pending, and each
   * success, refusal or cancel path resets both.
   */
  private int pendingRequest = -1;
  private int pendingIndex = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One Toast that is reused, so a quick series of messages replaces the shown text rather than
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Default tints in ARGB form, used until applyThemeColors replaces them with colours from the
   * theme or the toolbar swatch.
   */
  private int accentTint = 0xDFFFFFFF;
  private int iconTint = 0xDFFFFFFF;
  /**
   * serviceBound changes only in the playerConnection callbacks and onStop. serviceBinding marks
   * that a bind was already requested, so onStart does not issue a second bindService while the
   * first is still in flight.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Each receiver is null while unregistered; onStart creates and registers one only when its
   * field is null, and onStop unregisters and nulls it, so registrations stay paired.
   */
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * The playlist this screen shows. It can be replaced by the service's instance when both come
   * from the same source, by the manager's loaded or expanded playlist, or by one built from
   * resources in onCreate.
   */
  private Playlist playlist;
  private TrackInfoLoader loadTask;
  private AudioCacheService cacheService;
  private boolean cacheServiceBound;
  private CacheSyncTask cacheSyncTask;
  /**
   * Refresh menu item, or null before the menu exists or when refresh is removed from it.
   */
  private MenuItem refreshItem;
  /**
   * True when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
   * replays it, and the value is saved across recreation.
   */
  private boolean refreshSpinning;
  /**
   * Decides whether the refresh entry stays in the options menu; set when the playlist can be
   * expanded.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * Track info dialog state. These fields and the dialog's scroll offset go into the saved bundle,
   * so the dialog can be rebuilt with the same text after recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Non-null means a fetch is under way; it is saved in the
   * bundle so a recreated activity treats the fetch as pending.
   */
  AudioItem contextItem;
  ActionTask trackInfoTask;
  /**
   * Compared by hasNewHtml with a live stream's URL; volatile because it may be read and written
   * from different threads.
   */
  volatile String lastBadHtml;
  /**
   * Set while the activity is being retained for a configuration change and cleared again in
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * Last text given to setTrackTitle, kept so it can be saved and shown again after recreation and
   * compared with the no_track text.
   */
  private String statusText;
  /**
   * Feature switches that gate the context-menu entries and the share action in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Next visibility the blinker applies to the current-time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so its posts run on the thread that built it; metadata callbacks
   * use it to reach the UI.
   */
  private final Handler handler = new Handler();
  /**
   * When true, the next service connection or adapter refresh starts the first track and clears
   * the flag.
   */
  private boolean restoreSelection;
  /**
   * Screen rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Connection to the player service. On connect it stores the service, refreshes the seek bar,
   * restarts the paused blink, reconciles playlists and redraws the shuffle and repeat indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // This is called when the connection with the service is established
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      // Called now because the seek bar stays disabled while audioService was null, and it can now
      // be filled from the service.
      updateSeekBar();

      // Blink the current time if this playlist is paused
      if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // When the service connection is made, sync the playlists
      if (playlist != null && audioService != null) {
        // If the service already holds a non-empty playlist from the same source, its instance is
        // adopted so both sides share one current index and shuffle order. Otherwise this screen's
        // playlist is handed to the service. Either way startPosition 0 and autoplay off keep the
        // connection from resuming playback by itself.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          boolean isSamePlaylist = playlist.isSameSource(servicePlaylist);
          if (isSamePlaylist) {
            // Use the service's copy of the same playlist
            playlist = servicePlaylist;

            audioService.startPosition = 0; // Remove the restore position
            audioService.setAutoPlay(false);

            // Update the recycler view
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // The service had no playlist, or an empty one, so it is given this one.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0; // Remove the restore position
          audioService.setAutoPlay(false);
        }
        if (restoreSelection) {
          playTrackAt(0);
          restoreSelection = false;
        }
      }

      // Update the indicators
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. On connect it loads this screen's cache file and starts a
   * CacheSyncTask, given an explicit activity reference, to reconcile cache entries with the list.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // This is called when the connection with the service is established
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // Each screen has its own cache file name, so entries for different playlists do not mix.
      cacheService.requestLoad("Audio349997_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio349997.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // loadTask is cleared together with the bound flag.
      loadTask = null;
    }
  };
  /**
   * Each tick flips the current-time label between visible and invisible, which makes it blink
   * while paused; stopBlinking restores VISIBLE.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Moves the seek bar and time label, then posts itself again after 1000 ms only while the
   * service reports playing, so the loop ends by itself on pause or stop. updateSeekBar starts it.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // Set the current value and time for the seekbar
          int seekPosition = audioService.getCurrentPosition();
          // -1 means the service has no position; the label then reads 0:00.
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            // Update the progress every second
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the text for sharing one track: "title (artist, album, year)" with absent parts left
   * out, plus the URI for remote items. With an empty title the URI alone is used. The result is
   * wrapped in the listening_to string.
   */
  private String getShareText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example: title "Song", artist "A", no album, year "2000" gives "Song (A, 2000)"; with no
        // artist, album or year the title stays bare.
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // Remote items get a space and their URI after the title so the receiver can open the
        // stream.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Returns "audio_event": "Audio" lower-cased and then joined with "_event".
   */
  private static String getEventAction() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Creates the adapter on first use with this screen's row layout, otherwise passes in the
   * current playlist so the rows redraw. It then scrolls to the saved first visible row, and when
   * restoreSelection is set it starts the first track.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      // Create and attach the adapter
      recyclerView
          .setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349997));
    } else {
      // Just set the playlist again to refresh
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the scroll position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Select the first item in the list and start playing if nothing was playing
    if (restoreSelection && playlist != null && audioService != null) {
      boolean isSamePlaylist = playlist.isSameSource(audioService.getPlaylist());
      // The first track is started only when the service is stopped, or paused on a different
      // playlist, so a paused track of this playlist is left where it is.
      if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
        playTrackAt(0);
      }
      restoreSelection = false;
    }
  }

  /**
   * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; getRepeatMode, getShuffleMode
   * and the two setters read and write it.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.torvilia.nickyjamxremix.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Reads the stored repeat mode, with OFF when nothing was stored. The playlist, the service and
   * OFF are consulted in that order only when no value came from preferences.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Get the repeat mode from preferences or the playlist
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String repeatModeString =
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      // valueOf needs the stored text to be a RepeatMode name; setRepeatMode writes names through
      // name(), which keeps the two in step.
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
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
   * Same as getRepeatMode, for the shuffle mode. Its key is PLAYLIST_MODE and the default is
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Get the shuffle mode from preferences or the playlist
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String shuffleModeString =
          prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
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
   * Redraws both indicators from the stored modes; called after service connection and playlist
   * loads.
   */
  private void updateIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * SEQUENTIAL shows the shuffle icon in iconTint; SHUFFLE keeps the current drawable and uses
   * accentTint, so the accent colour marks the mode as on.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = iconTint;
          break;
        case SHUFFLE:
          color = accentTint;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, redraws the rows and
   * the indicator, stores the mode, and toasts message when it is non-empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Switching to SHUFFLE reshuffles this playlist at once so the next advance follows the new
      // order.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // When the service's playlist has the same items as this one (for example the same shared
      // instance) it is not reshuffled a second time; otherwise it gets its own shuffle.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.hasSameItemsAs(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode call already sees the new value.
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in iconTint, ONE_TRACK the repeat-one icon and ALL_TRACKS the
   * plain icon, both in accentTint; the filter set after the switch is the one left on the view.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = iconTint;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentTint;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = accentTint;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service and to this playlist, redraws the indicator, stores the mode,
   * and toasts message when it is non-empty.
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
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("REPEAT_MODE", repeatMode.name());
        prefsEditor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Saves the first fully visible row to activity preferences, for refreshAdapter to scroll back
   * to, plus the playlist's player state and current index. Nothing is saved before layoutManager
   * exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // Save the index of the first visible item
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 comes back when no row is fully visible, such as an empty list; 0 is stored instead so
      // the restore scroll stays in range.
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
          prefsEditor.putInt("listIndex", listIndex);
          if (playlist != null) {
            prefsEditor.putString("playerState", playlist.playerState.name());
            prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEditor.commit();
        }
      }
    }
  }

  /**
   * From API 23 (M) writing system settings needs a runtime grant that Settings.System.canWrite
   * reports; older versions need no grant.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    } else {
      // Return true because we don't need permission to write to the settings
      return true;
    }
  }

  /**
   * First step of a sound request when settings cannot be written. It stores the pending request,
   * asks for confirmation, and on OK opens the write-settings screen for this package;
   * onActivityResult continues from there. Cancel, the negative button or backing out clears the
   * pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    // Set the request code and index so the request can proceed when
    // the permission is granted
    pendingRequest = requestCode;
    pendingIndex = index;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE: {
                // Launch the write settings screen for the app
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // A package: URI opens the write-settings page for this app itself rather than the
                // general list.
                intent.setData(Uri.parse("package:com.torvilia.nickyjamxremix"));
                startActivityForResult(intent, REQUEST_SETTINGS);
                break;
              }

              case Dialog.BUTTON_NEGATIVE:
              default: {
                pendingRequest = -1;
                pendingIndex = -1;
                break;
              }
            }
          }
        }, // OnClickListener
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequest = -1;
            pendingIndex = -1;
          }
        }); // OnCancelListener
  }

  // Handle result of settings activity
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_SETTINGS) {
      if (canWriteSettings()) {
        // Make sure we have a request and index
        if (pendingRequest != -1 && pendingIndex != -1) {
          requestStoragePermission(pendingRequest, pendingIndex);
        }
      } else {
        pendingRequest = -1;
        pendingIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Second step of a sound request. If storage write access is already granted the track is set at
   * once by group code; otherwise the permission is requested, behind a confirm dialog when the
   * system advises a rationale, and onRequestPermissionsResult finishes it.
   */
  private void requestStoragePermission(final int requestCode, int index) {
    // Set the request code and index so the request can proceed when
    // the permission is granted
    pendingRequest = requestCode;
    pendingIndex = index;

    // Check if the WRITE_EXTERNAL_STORAGE permission has been granted.
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // If we do not have permission, check if we should display rationale for why permission is needed
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Query user to approve permission
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE: {
                    // Request the permission, the result will be received in onRequestPermissionsResult()
                    ActivityCompat.requestPermissions(Audio349997.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequest);
                    break;
                  }

                  case Dialog.BUTTON_NEGATIVE:
                  default: {
                    pendingRequest = -1;
                    pendingIndex = -1;
                    break;
                  }
                }
              }
            }, // OnClickListener
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
              }
            }); // OnCancelListener
      } else {
        // Request the permission, the result will be received in onRequestPermissionsResult()
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        case 1: {
          setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRequest = -1;
      pendingIndex = -1;
    }
  }

  /**
   * The permission result has no track index, so the index stored in pendingIndex is used. The
   * pending pair is cleared after every code, including codes passed to super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        // Other requests go here
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingRequest = -1;
    pendingIndex = -1;
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist if it is not older than
   * maxAgeMillis; 0 is passed from onCreate while track info is shown or pending. The answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
   * PlaylistManagerReceiver expand the playlist.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Create the intent to load the playlist from a saved version if needed
    Intent loadIntent =
        new Intent("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.LOAD", null, this,
            Audio349997_PlaylistManager.class);
    loadIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
        "Audio349997_playlist.json");
    loadIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is made once with empty text and reused on later calls.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back presses and touches outside the dialog.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClick,
                                 DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this).
        setMessage(message).
        setPositiveButton(android.R.string.ok, onClick).
        setNegativeButton(android.R.string.cancel, onClick).
        setOnCancelListener(onCancel).
        create().show();
  }

  /**
   * Called when a metadata fetch ends. It clears the task and contextItem at once so a saved state
   * no longer marks the fetch as pending, then posts the UI work: remove the spinner, build the
   * title and listener-stats text, fill the trackInfo fields, and show the info dialog.
   */
  private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
    // Done fetching the track info
    trackInfoTask = null;
    contextItem = null;

    // Post the information to be run in the UI thread
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The spinner is removed before the info dialog is shown so only one dialog is on
          // screen.
          removeDialog(DIALOG_WAIT);

          String shoutcastInfo;
          // Stats that are missing, or the empty value from ListenerStats.empty(), give just the
          // track title and an empty stats section.
          if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
          } else {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title goes two line breaks below the track title.
            trackInfoTitle = (stats.getStreamTitle().length() > 0 ?
                track.title +
                    lineSeparator + lineSeparator + stats.getStreamTitle() :
                track.title);

            // Builds the stats block line by line: online or offline status, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcastInfo = getString((stats.online != 0 ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline)) +
                lineSeparator +
                getString(R.string.metadata_current_listeners, stats.currentListeners,
                    stats.uniqueListeners) +
                lineSeparator +
                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                lineSeparator +
                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                lineSeparator +
                getString(R.string.metadata_bitrate, stats.bitrate);
          }

          // Copy the track info
          trackInfoShoutcast = shoutcastInfo;
          // Artist, album and year are blanked so values from an earlier track do not show; the
          // scroll offset starts at the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = track.description;
          trackInfoScrollY = 0;

          // Show the new content
          showingTrackInfo = true;
          showDialog(DIALOG_ALBUM_INFO);

          hasNewHtml(track.uri);
        }
      });
    }
  }

  /**
   * Static entry points through which helper classes holding an activity reference reach its
   * track-info state and the private showTrackInfo.
   */
  static void showTrackInfo(Audio349997 activity, AudioItem track, ListenerStats stats) {
    activity.showTrackInfo(track, stats);
  }

  // Done fetching the track info
  static void resetTrackInfo(Audio349997 activity) {
    // Same clearing as the start of showTrackInfo, without showing anything.
    activity.trackInfoTask = null;
    activity.contextItem = null;
  }

  static void refreshTrackInfoViews(Audio349997 activity) {
    // Resets only the saved scroll offset of the info dialog.
    activity.trackInfoScrollY = 0;
  }

  // The fields are already set when this runs, so there is nothing to clear
  static void clearTrackInfoFields(Audio349997 activity) {
  }

  /**
   * accentColor -1 means take the primary colour of the toolbar theme; if no toolbar theme
   * resolves, accentTint keeps its earlier value. iconTint is the theme's secondary colour, with
   * accentTint as fallback, and both tints are then applied to the control views.
   */
  private void applyThemeColors(int accentColor) {
    // Set the accent color and the icon color from the theme
    if (accentColor == -1) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme));
        accentTint = accentColor;
      }
    } else {
      accentTint = accentColor;
    }
    iconTint = accentTint;
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, toolbarTheme), accentTint);
    }

    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }

    TextView textView;
    textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(accentTint);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(accentTint);
    }

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    // A neutral tint is set here; updateShuffleIndicator and updateRepeatIndicator then set the
    // per-mode icon and colour.
    if (imageView != null) {
      // The icon and color are reset in updateShuffleIndicator()
      imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      // The icon and color are reset in updateRepeatIndicator()
      imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(accentTint);
    }
  }

  /**
   * Selects the track in this playlist, then, only with a connected service, hands the playlist
   * over and sends a play intent with the track index. With no service only the selected index
   * changes.
   */
  private void playTrackAt(int index) {
    // Set the current track and start playing
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    // Get the item at the specified index
    AudioItem audioItem = null;
    // The item is taken from the adapter, not the playlist, so a row index that the adapter cannot
    // resolve starts nothing.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }

    // Start the service
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist); // Share the playlist
        // startPosition 0 and autoplay off make sure the service plays the chosen track from its
        // start rather than a restored position.
        audioService.startPosition = 0; // Remove the restore position
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing the cached view makes the next updateSeekBar refresh the title from the
        // service, because updateSeekBar sets the title only when this field is null.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          // Binding with the same play intent, when not yet bound, lets playerConnection fill in
          // the seek bar once the service connects.
          bindService(intent, playerConnection,
              BIND_AUTO_CREATE);
        } else {
          updateSeekBar();
        }
      }
    }
  }

  /**
   * Checks in order: storage mounted, a playlist exists, the index is valid, the track is not a
   * live stream, and for ringtones the device has a phone. Each failed check shows its own toast.
   * When all pass, SetRingtoneService gets the item, the playlist folder and the RingtoneManager
   * type.
   */
  private void setTrackAsSound(int index, int type) {
    // Set the file as the ringtone, notification, or alarm
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      // Get the audioItem at the specified index
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // Make the intent to set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names; any other value throws
   * IllegalArgumentException, and the callers here pass only those three constants.
   */
  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return (getString(resId));
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null manager
   * counts as having a phone.
   */
  private boolean hasPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      // No telephony radio, assume no telephone
      return false;
    }
    return true;
  }

  /**
   * If the menu item exists the animation runs on it and the deferred flag is cleared; otherwise
   * the flag is set so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    // Run an animation on the menu item, or remember to start it when the item is ready
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Always clears the deferred flag, so a pending start does not replay after a stop.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  /**
   * True when url is non-null and differs from lastBadHtml. Example: with lastBadHtml null any
   * non-null URL gives true; with lastBadHtml equal to url it gives false.
   */
  private boolean hasNewHtml(String url) {
    // If the last bad HTML and the supplied URL are the same, there is nothing new
    return (url != null && !url.equals(lastBadHtml));
  }

  /**
   * Needs a bound cache service and a non-empty URI before asking it for the file path, which is
   * then checked on disk.
   */
  private boolean isCachedFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
        && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * True only when the service is connected, this screen has a playlist, and the service's
   * playlist has the same source; controls and receivers use it to decide whether service events
   * apply here.
   */
  private boolean isPlayingThisPlaylist() {
    // Verify that the playlist in the service is the same one this
    // activity holds
    return (audioService != null &&
        playlist != null &&
        playlist.isSameSource(audioService.getPlaylist()));
  }

  /**
   * Hands a newly loaded playlist to the service. When the service's playlist differs from this
   * one but has the same source, the loaded copy is set to the service's current track and the
   * service's playback state is copied in. A service playlist from another source is left alone
   * through an early return.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Sync the playlist to the service
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepareSync();
        // Callers assign loadedPlaylist to playlist before calling, so this compares the service's
        // copy with the loaded one.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSameSource(loadedPlaylist)) {
            return;
          }
          // Try to keep the same track selected
          int selectedIndex = servicePlaylist.getCurrentIndex();
          // When the service's selected index does not point at the item actually playing, the
          // playing item is looked up in the loaded playlist, first as an item and then by URI.
          // Example: item X playing at service index 3 and found at index 5 in the loaded list
          // selects 5.
          if (selectedIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              selectedIndex = loadedPlaylist.indexOf(audioItem);
              if (selectedIndex == -1) {
                selectedIndex = loadedPlaylist.indexOfUri(audioItem.uri);
              }
            } else {
              selectedIndex = -1;
            }
          }
          // If the item was not found (-1), the loaded playlist keeps its own selection.
          if (loadedPlaylist.isValidIndex(selectedIndex)) {
            loadedPlaylist.setCurrentIndex(selectedIndex);
          }
        }
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }

      // Pass in the loaded playlist
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0; // Remove the restore position
    }
  }

  /**
   * Views are looked up lazily and cached; onStop nulls some of them so they are looked up again
   * after the layout may have changed.
   */
  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }

  private void setTrackTitle(String trackTitle) {
    // Store the status text
    statusText = trackTitle;

    // Get the TextView and update it
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(trackTitle);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Stopping restores VISIBLE so the label does not stay hidden on an off tick; it does nothing
    // until the view is known.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the bar and the current-time label back to zero, for the Stopped state.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Looks up the seek bar again each time, then enables it only when the service plays this
   * playlist. With a track loaded it sets max to the duration, the title if not yet shown,
   * position and times, and starts the progress loop while playing. It installs a listener that
   * seeks only for user drags, and disables the bar otherwise.
   */
  private void updateSeekBar() {
    // Set the initial status
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingThisPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // Set the title only if it hasn't been set yet
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          // Set the current value and time for the seekbar
          int seekPosition = audioService.getCurrentPosition();
          String currentTime;
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            currentTime = TimeFormatter.format(seekPosition);
          } else {
            seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);

          // Set the total time on the seekbar
          int duration = audioService.getDuration();
          String totalTime;
          if (duration != -1) {
            totalTime = TimeFormatter.format(duration);
          } else {
            totalTime = "0:00";
          }
          setTotalTime(totalTime);

          if (audioService.isPlaying()) {
            // Update the progress every second
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Listener to detect when seek changed
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
            // Progress changes made by code are ignored, so setProgress calls from the updater do
            // not seek the player back.
            if (fromUser) {
              if (audioService != null) {
                // The service is told to seek only while it still plays this playlist; the time
                // label follows the drag either way.
                if (isPlayingThisPlaylist()) {
                  audioService.seekTo(value);
                }
                setCurrentTime(TimeFormatter.format(value));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seek) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seek) {
          }
        });

        // This branch runs only with a service, so reading isPlaying here is backed by the check
        // above.
        updateControls(audioService.isPlaying());
      } else {
        // Disable the seek bar
        seekBar.setEnabled(false);
      }
    }
  }

  private void updateControls(boolean isPlaying) {
    // Update the state of the playback controls based on whether this audio is playing
    isPlaying = (isPlaying && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        // Hide the play button
        playButton.setVisibility(View.GONE);
      } else {
        // Show the play button
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        // Show the pause button
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        // Hide the pause button
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds a template playlist with this screen's fixed id, stored modes and activity class, hands
   * it to the manager through its static setCurrentPlaylist, and sends the resource array ids to
   * expand. The manager saves the result to the JSON file and answers with PLAYLIST_EXPANDED or
   * ERROR, both of which stop the spinner started here.
   */
  private void expandPlaylist() {
    // Create the intent to expand the playlist
    Intent expandIntent = new Intent("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio349997_PlaylistManager.class);

    // Set the playlist data
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    // Set the key that makes the playlist unique to this activity
    builder.playlistId = "Audio349997/playlist_822471_681005_349997";

    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    // Set the UI modes
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();

    builder.activityClassName = getClass().getName();

    Audio349997_PlaylistManager.setCurrentPlaylist(builder.build());

    // Set the resource IDs for the files and titles
    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio349997_track_files);

    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio349997_track_titles);

    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio349997_track_descriptions);

    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio349997_track_types);

    // Save the expanded playlist
    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
        "Audio349997_playlist.json");
    expandIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // Start the loading animation
    startRefreshAnimation();
  }

  /**
   * The manager takes the playlist through its static setter, which must happen before the SAVE
   * intent is started.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.SAVE", null, this,
        Audio349997_PlaylistManager.class);
    saveIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME",
        "Audio349997_playlist.json");
    Audio349997_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  @Override
  public final void onTrackClick(int index) {
    // Negative indexes, such as a row no longer in the adapter, are ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventAction();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // Menu group id carries the action and item id carries the track index; onContextItemSelected
    // decodes both. Groups used: 6 info, 1 to 3 sounds, 4 share, and 11 to 19 cache and playback
    // actions for downloadable non-live tracks.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone, matching the check in
      // setTrackAsSound.
      if (ringtoneEnabled && hasPhone()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
      if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, 0, R.string.audio_context_menu_download);
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        menu.add(14, index, 0, R.string.audio_context_menu_play);
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
        menu.add(18, index, 0, R.string.audio_context_menu_restart);
        menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio349997_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Play sends the whole playlist and its current index (0 without a playlist) to the service.
    // Pause and stop go to the service when connected. Prev and next use the service when it plays
    // this playlist, else move only the local selection. Shuffle toggles, and repeat cycles OFF,
    // ONE_TRACK, ALL_TRACKS, OFF.
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventAction();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // The service handles prev/next only when it plays this playlist; otherwise the local
          // index moves and the rows are redrawn to show the new selection.
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // Any mode other than SEQUENTIAL counts as on, so a click from it turns shuffle off.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Item id is the track index and group id the action set in onCreateTrackContextMenu; an id of
    // -1 goes to super. Every group handled here ends with true, and unknown groups above 4 go to
    // super.
    int itemId = item.getItemId();
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent intent = null;
        boolean positionReset = false;
        groups:
        switch (groupId) {
          // Sound requests first need write-settings access and then storage access; each step
          // keeps the group code and index as the pending request.
          case 1:
            if (ringtoneEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(1, itemId);
                return true;
              }
              requestWriteSettingsPermission(1, itemId);
              return true;
            }
            break;
          case 2:
            if (notificationEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(2, itemId);
                return true;
              }
              requestWriteSettingsPermission(2, itemId);
              return true;
            }
            break;
          case 3:
            if (alarmEnabled) {
              if (canWriteSettings()) {
                requestStoragePermission(3, itemId);
                return true;
              }
              requestWriteSettingsPermission(3, itemId);
              return true;
            }
            break;
          case 4:
            if (shareEnabled) {
              if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                  String shareText = getShareText(audioItem);
                  // When no share text comes back, the app title takes its place in the
                  // listening_to string.
                  String text = shareText.length() == 0
                      ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId)) : shareText;
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default: {
            switch (groupId) {
              case 11:
                // Download and play
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                      // With the cache service bound the download is asked for directly; otherwise
                      // a DOWNLOAD intent starts the service. The third argument here, like the
                      // AUTOPLAY extra below, is true for download-and-play and false for download
                      // only.
                      cacheService.downloadFile(audioItem.uri, false, true);
                      break;
                    }
                    Intent downloader = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloader.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                    downloader.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", true);
                    startService(downloader);
                    break;
                  }
                }
                break groups;
              case 12:
                // Download only
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (cacheService != null) {
                      cacheService.downloadFile(audioItem.uri, false, false);
                      return true;
                    }
                    Intent downloader = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloader.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                    downloader.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false);
                    startService(downloader);
                    return true;
                  }
                }
                break groups;
              case 13:
                if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                  }
                }
                break groups;
              case 14:
              // Both ids start the track through playTrackAt and then fall through to the
              // analytics calls.
              case 15:
                playTrackAt(itemId);
                break;
              case 16:
                // Pause and stop apply only when the row is the current track of the service's
                // playlist from the same source; otherwise nothing is sent.
                if (audioService != null && playlist != null
                    && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                  return true;
                }
                break groups;
              case 18:
                // Restart from the beginning
                if (audioService != null && playlist != null) {
                  if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                      cacheService.setProgress(playlist.getItemUri(itemId), 0);
                    }
                    positionReset = true;
                  } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(itemId), 0);
                    positionReset = true;
                  }
                  if (positionReset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              case 19:
                // With the cache service bound the cached file is deleted directly; otherwise a
                // DELETE intent carries the URI to the service.
                if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(itemId);
                  if (audioItem != null) {
                    if (cacheService != null) {
                      cacheService.deleteCachedFile(audioItem.uri);
                      return true;
                    }
                    Intent deleter = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    deleter.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                    startService(deleter);
                    return true;
                  }
                }
                break groups;
              default:
                return super.onContextItemSelected(item);
            }
            getEventAction();
            getActivityTitleForAnalytics();
            return true;
          }
        }
      } else if (playlist != null) {
        // Show the track info
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          audioItem.type.isLiveStream();
          contextItem = audioItem;
          showDialog(DIALOG_WAIT);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle bundle) {
    // Inflates the control bar stub, wires the buttons, sets up the list, restores saved fields,
    // then builds or requests the playlist on one of three paths, sets the volume stream, loads
    // the ad, records rotation and applies theme tints.
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio349997_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // If the stub inflates to nothing the placeholder is hidden.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 means unresolved, so the app title source is looked up once.
    if (appNameResId == -1) {
      appNameResId = AppTitles.getDefaultSourceId(this);
    }
    boolean trackInfoPending;
    if (bundle != null) {
      // A saved contextItem means a fetch was interrupted by recreation, so track info counts as
      // pending even when the dialog itself was not showing.
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      contextItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (contextItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }
    // Cleared so no first-track autoplay happens from a restored or new start.
    restoreSelection = false;
    // Three paths. If the manager is idle and the playlist is expandable, it is loaded
    // asynchronously. If the manager is idle and the playlist is not expandable, it is built
    // directly from the resource arrays. If the manager is still loading or expanding, its result
    // arrives through PlaylistManagerReceiver, and only the flags and the spinner are restored here.
    if (!Audio349997_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio349997_track_types,
          R.array.Audio349997_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // The max age is one day. A max age of 0 is passed while the track info dialog is showing
        // or pending.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio349997/playlist_822471_681005_349997";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio349997_track_files,
            R.array.Audio349997_track_titles,
            R.array.Audio349997_track_descriptions,
            R.array.Audio349997_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.activityClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshAdapter();
      }
    } else {
      // Without a bundle the flags come from the resource arrays; with one they were restored
      // above.
      if (bundle == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349997_track_types,
            R.array.Audio349997_track_files);
      }
      // A manager still expanding means the spinner must show; its result arrives by broadcast.
      if (Audio349997_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Theme tints apply at once; onToolbarSwatchReady may reapply them with a swatch colour later.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Built once per id. trackInfoView is kept in a field so onPrepareDialog and
    // onSaveInstanceState can reach its children; closing the info dialog by OK or cancel clears
    // showingTrackInfo.
    switch (id) {
      case DIALOG_ALBUM_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case DIALOG_WAIT: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the spinner cancels a running task and drops contextItem so no result
            // appears later; with no task the fields are left as they are.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              contextItem = null;
              removeDialog(DIALOG_WAIT);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // When sharing is on the share item is always shown in the toolbar with its icon; otherwise it
    // is removed.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh entry exists only for expandable playlists; a deferred spin is started now that
    // the item exists.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The running metadata task is cancelled and the service reference dropped, so later callbacks
    // find no service to act on.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    contextItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // Items handled here return true; for the rest, and for the shuffle items, handled stays false
    // and the superclass gets the item too.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This entry always shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh: {
        // The list position is saved before expanding so the rebuilt list can scroll back to it.
        savePlaybackState();
        expandPlaylist();
        getEventAction();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share: {
        String shareText = "";
        // Share text comes first from the service's now-playing text (unless it is the no_track
        // text) plus the URI for remote items, then from the current playlist item, and finally
        // the app title.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0
              && !nowPlayingText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getShareText(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
            ? getString(R.string.listening_to, AppTitles.getTitle(this, appNameResId)) : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here covers every way of leaving, since onPause runs before the activity stops or is
    // destroyed.
    savePlaybackState();
    retainingInstance = false;
  }

  // Shows or hides one heading/line/text group of the track info dialog;
  // returns the text view when it was filled in
  private TextView updateInfoSection(int headingId, int lineId, int textId, String text) {
    // Any group view missing from the layout is skipped. Null comes back when the text is empty or
    // the text view is absent, so callers only get a view that was filled.
    View heading = trackInfoView.findViewById(headingId);
    View line = trackInfoView.findViewById(lineId);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    if (text != null && text.length() > 0) {
      if (heading != null) {
        heading.setVisibility(View.VISIBLE);
      }
      if (line != null) {
        line.setVisibility(View.VISIBLE);
      }
      if (textView != null) {
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        return textView;
      }
    } else {
      if (heading != null) {
        heading.setVisibility(View.GONE);
      }
      if (line != null) {
        line.setVisibility(View.GONE);
      }
      if (textView != null) {
        textView.setVisibility(View.GONE);
      }
    }
    return null;
  }

  /**
   * The album info dialog is filled from the trackInfo fields. For DIALOG_WAIT a metadata task is
   * chosen. Live streams use RemoteMetadataTask, or empty stats when hasNewHtml is false.
   * Assets use AssetMetadataTask. Everything else uses StreamMetadataTask. The result always ends
   * in the album info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_ALBUM_INFO) {
      // Filled only while showingTrackInfo is set and the view exists; an empty title shows the
      // track_has_no_title text.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }
        updateInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        updateInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        updateInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        updateInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        TextView descriptionView = updateInfoSection(R.id.description_heading, R.id.description_line,
            R.id.description_text, trackInfoDescription);
        if (descriptionView != null) {
          // Restore the scroll position
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    } else if (id == DIALOG_WAIT) {
      // Choice of task: a live stream with a URL that hasNewHtml accepts gets RemoteMetadataTask,
      // other live streams get empty stats at once, assets get AssetMetadataTask on an opened file
      // descriptor, and everything else gets StreamMetadataTask on the URI.
      final AudioItem trackItem = contextItem;
      if (trackItem != null) {
        if (trackItem.type.isLiveStream()) {
          if (hasNewHtml(trackItem.uri)) {
            contextItem = trackItem;
            RemoteMetadataTask remoteTask = new RemoteMetadataTask(new Audio349997LoadCallback(this, trackItem));
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{trackItem.uri});
            return;
          }
          showTrackInfo(trackItem, ListenerStats.empty());
          return;
        }
        contextItem = trackItem;
        TrackInfoListener listener = new Audio349997TrackInfoListener(this, trackItem);
        if (trackItem.isAsset()) {
          AssetMetadataTask assetTask = new AssetMetadataTask(listener);
          trackInfoTask = assetTask;
          try {
            String uri = trackItem.uri;
            String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
            // Asset path is folder + "/" + uri when a folder is set. Example: folder "audio" and
            // uri "a.mp3" give "audio/a.mp3"; a null playlist uses Playlist.ASSET_FOLDER.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            contextItem = null;
            if (handler != null) {
              handler.post(new Audio349997ShowInfoTask(this, trackItem));
            }
            return;
          }
        }
        StreamMetadataTask streamTask = new StreamMetadataTask(listener);
        trackInfoTask = streamTask;
        streamTask.execute(new String[]{trackItem.uri});
        return;
      }
      // With no item to fetch, the wait dialog is removed in a posted call, after showDialog has
      // finished preparing it, and the failure is toasted.
      if (handler != null) {
        handler.post(new Audio349997ToastTask(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
    // opens, so it follows changes made by the indicator buttons.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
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
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh here. A manager status of EXPANDED leads to another
    // expansion, and SAVED reloads the saved file if it is under a day old.
    if (playlistExpandable) {
      AdManager.refreshAds();
      PlaylistStatus status = Audio349997_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept over a configuration change; onPause clears the flag
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // contextItem is saved only while a fetch is under way, which lets onCreate mark track info as
    // pending.
    if (contextItem != null) {
      bundle.putParcelable("GettingTrackInfo", contextItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Scroll offset is read from the live dialog so the restored dialog opens at the same spot.
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type is re-read on every start so changed preferences take effect.
    streamMode = PodcastPreferences.getPlayerType(this);
    // Binds the player with a START intent unless a bind is done or already requested, binds the
    // cache service, and registers the four receivers that onStop removes.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.torvilia.nickyjamxremix.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED");
      filter.addAction("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED");
      filter.addAction("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED");
      filter.addAction("com.torvilia.nickyjamxremix.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
      filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
      filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }
    // Until the service connects this disables the seek bar; playerConnection refreshes it after
    // binding.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager is already saving or expanding, which would
    // write the file itself.
    if (playlistExpandable && !Audio349997_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      // The sync task is cancelled before unbinding so its loop, which checks isCancelled, stops
      // using the cache service.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      // serviceBinding is reset too, so the next onStart binds again.
      serviceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    // Cached views are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means no swatch colour; the foreground colour still goes to applyThemeColors, where -1
    // means use the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass over the playlist run after the cache service connects. Downloaded entries
   * whose file is missing are marked invalid, queued entries are downloaded when a network is up,
   * stale PLAYING or STREAMING states become STOPPED, and the current track's entry mirrors the
   * player state. It returns whether rows must be redrawn.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio349997 activity;

    @Override
    protected Object doInBackground(Object... params) {
      // Loop through the playlist and update the cache information for the tracks if needed
      Playlist currentPlaylist = activity.playlist;
      boolean shouldRefreshList = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean wifiConnected = NetworkUtils.isWifiConnected();
        boolean networkAvailable = NetworkUtils.isNetworkAvailable();

        if (activity.audioService != null) {
          // Check if the playlist is playing
          boolean isSamePlaylist = activity.playlist.isSameSource(activity.audioService.getPlaylist());
          // Get the current audio item, if any
          AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // Loop through the playlist
          int playlistSize = activity.playlist.size();
          // The loop checks isCancelled on each pass so onStop can end it early.
          for (int index = 0; index < playlistSize && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isEqualToCurrentItem = audioItem.isSameAs(currentItem);

              if (activity.cacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);

                // If the cached file is missing, reset it
                if (cacheItem.downloaded && !(wifiConnected && activity.isCachedFilePresent(uri))) {
                  activity.cacheService.setFileValid(uri, false);

                  shouldRefreshList = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only with a network, and only for downloadable
                // non-live tracks.
                if (networkAvailable && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.downloadFile(audioItem.uri, false, false);
                  }
                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                    || (cacheState == CacheItem.CacheState.STREAMING))
                    && (!isSamePlaylist || !isEqualToCurrentItem)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                  shouldRefreshList = true;
                }
              }

              // If the current item is the same as the audio item, set the cache
              // item state to the corresponding playback state
              if (isSamePlaylist && isEqualToCurrentItem) {
                CacheItem.CacheState cacheState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheState = CacheItem.CacheState.PLAYING;
                  }
                } else if (activity.audioService.isPaused()) {
                  // Only playing, streaming and paused states are mirrored; any other player state
                  // leaves the cache entry as it is.
                  cacheState = CacheItem.CacheState.PAUSED;
                } else {
                  // Do not alter the current cache state
                  continue;
                }
                activity.cacheService.setStatus(uri, cacheState);

                shouldRefreshList = true;
              }
            }
          }
        } else {
          // There is no audio service, only check for missing cached files
          int playlistSize = activity.playlist.size();
          for (int index = 0; index < playlistSize && !isCancelled(); index++) {
            AudioItem audioItem = activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.containsItem(uri) && activity.cacheService.getItem(uri).downloaded
                  && !(wifiConnected && activity.isCachedFilePresent(uri))) {
                activity.cacheService.setFileValid(uri, false);

                shouldRefreshList = true;
              }
            }
          }
        }
      }

      return (new Boolean(shouldRefreshList));
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean shouldRefreshList = (Boolean) result;

      // Refresh the display of the list
      if (!isCancelled() && shouldRefreshList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies player broadcasts to the controls. Everything is ignored unless the service plays this
   * playlist, so another screen's playback does not change this one.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // If the playlist isn't playing, don't update the controls that are for the current playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED".equals(action)) {
        final String stateName = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.STATE");
        intent.getIntExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
        // STATE must hold a PlaybackState name, since valueOf resolves it. Preparing shows pause
        // and zero time, Stopped resets the bar and clears the title, Playing refreshes the bar
        // and restarts progress, and Paused shows Play and blinks the time.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            resetSeekBar();
            updateControls(false);
            stopBlinking();

            // Clear the status unless it already shows that there is no track
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            updateSeekBar();
            updateControls(true);
            stopBlinking();
            break;

          case Paused:
            updateControls(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Refresh the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.torvilia.nickyjamxremix.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Set the title
        String nowPlayingText = intent
            .getStringExtra("com.torvilia.nickyjamxremix.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; text that arrives while stopped is cleared unless no_track is
        // already shown.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // If the song is stopped, clear the text
          if (audioService != null
              && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
              && statusText != null
              && !statusText.equals(getString(R.string.no_track))) {
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED".equals(action)) {
        // Do nothing
      } else if ("com.torvilia.nickyjamxremix.broadcast.ERROR".equals(action)) {
        String errorMessage =
            intent.getStringExtra("com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // Set the status to the error
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * A finished download (or one already cached) asked to autoplay plays that track; a status
   * change redraws the list.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false) && playlist != null) {
        int index = playlist.indexOfUri(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        if (index != -1) {
          playTrackAt(index);
        }
      }
    }
  }

  /**
   * Receives the playlist manager's results: a loaded or expanded playlist replaces this one, a
   * missing saved file starts an expansion, and an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Record whether the service is playing this playlist
        boolean wasInSync =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameSource(playlist));

        // Get the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio349997_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Update the list with the playlist
          refreshAdapter();
          updateIndicators();

          // Save the loaded playlist
          savePlaylist();

          // Only a service that was on this playlist, or on none, is given the new one; otherwise
          // its playlist is left as it is.
          if (wasInSync) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // Remove the restore position
          }

          updateSeekBar();

          // Blink the current time if paused
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Start the service to create the playlist
        expandPlaylist();
      } else if ("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Record whether the service is playing this playlist
        boolean wasInSync =
            audioService != null &&
                (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameSource(playlist));

        // Get the repeat and shuffle modes
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // Expanding the playlist was successful, so get the resulting playlist
        Playlist loadedPlaylist = Audio349997_PlaylistManager.getPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          // Update the list with the playlist
          refreshAdapter();
          updateIndicators();

          if (wasInSync) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0; // Remove the restore position
          }
        }
        stopRefreshAnimation();
      } else if ("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing
      } else if ("com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.ERROR".equals(action)) {
        // See what playlist result occurred
        String statusString = intent
            .getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING needs handling, to stop the
          // spinner started by expandPlaylist.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              // Stop the refresh animation
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }
}
