/*
 * Shows one fixed playlist of tracks as a list with a player bar, and drives the shared
 * AudioService by sending it intents for play, pause, stop, previous and next while reading its
 * position and state through a bound reference. The playlist is either built directly from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio350003_PlaylistManager, which answers through broadcasts that replace the playlist and hand
 * it to the service. AudioCacheService is bound as well, and on each connection a CacheSyncTask
 * brings its entries in line with the playlist and the player. Track details go through two
 * managed dialogs: preparing dialog 3 starts a metadata task, and the result fills the fields that
 * dialog 2 shows. Shuffle and repeat modes are kept in a shared preferences file and pushed to
 * both the local playlist and the service's playlist.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * The list adapter calls back here for row clicks and for building a row's context menu; view
 * clicks on the player bar and the mode indicators also come to onClick.
 */
public class Audio350003 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

	/**
	 * Id of the managed track info dialog; id 3 is the progress dialog shown while the details are
	 * fetched.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;

	/**
	 * One checker is shared by every instance; it holds no state of its own.
	 */
	private static AndromoActivity.ActivityParentChecker parentChecker = new
			AndromoActivity.ActivityParentChecker();
	private int toolbarColor;
	/**
	 * -1 means not chosen yet; onCreate replaces it with the app-name string resource, which the
	 * share text falls back to.
	 */
	int defaultSourceId = -1;
	/**
	 * Last text given to setTitleText, kept even when the title view is missing so it can be saved
	 * in the instance state and compared with the no_track string.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * True when the playlist comes from the playlist manager (load, expand, save) rather than
	 * being built in onCreate from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshAdapter or service connection starts track 0 and then clears it;
	 * onCreate starts it as false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once it finds the item.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh item is kept in the options menu; it follows playlistExpandable and
	 * survives recreation through the saved state.
	 */
	private boolean needRefreshAction;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved with the state and restored when the
	 * dialog is prepared again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Listener and status lines for live streams, built by showTrackInfo; empty for other tracks.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	private TextView titleView;
	private Playlist playlist;
	/**
	 * Permission request waiting for an answer: 1 ringtone, 2 notification, 3 alarm, with the
	 * playlist row in pendingIndex. -1 in either means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	/**
	 * Item whose details are being fetched. It is saved as GettingTrackInfo, and onPrepareDialog
	 * reads it when dialog 3 is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * The metadata task now running, so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	ActionTask currentTask;
	private TrackInfoLoader fetchTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint of the enabled controls; applyThemeColors replaces it from the toolbar theme or the
	 * swatch color.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Flipped on each blink tick; the time text is made visible when it is true and invisible when
	 * it is false.
	 */
	private boolean blinkVisible;
	/**
	 * Keeps onStart and playTrack from binding the audio service twice before the connection
	 * arrives; onStop clears it after unbinding.
	 */
	private boolean serviceBindRequested;
	private Audio350003.CacheSyncTask syncTask;
	/**
	 * These switches decide which entries the track context menu offers and whether the share item
	 * stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	/**
	 * Path of a live stream whose details are not fetched; onPrepareDialog opens the info dialog
	 * at once with empty stats for it. Saved under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; dialog work
	 * from the metadata callbacks is posted through it.
	 */
	private final Handler handler;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation;

	public Audio350003()
	{
		blinkVisible = false;
		serviceBindRequested = false;
		handler = new Handler();
		lastRotation = -1;
	}

	/**
	 * Builds the "listening to" text for an item. A non-empty title gets its non-empty artist,
	 * album and year in parentheses, joined by ", ": title "Song", artist "A", year "2001" gives
	 * "Song (A, 2001)". Remote items also get their uri after a space. With no title the uri alone
	 * is used, and a null item gives an empty name inside the listening_to string.
	 */
	private String getTrackDisplayText(AudioItem audioItem) {
		String trackName = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				// The title is non-empty on this branch, so the uri is always separated from it by
				// a space.
				if (audioItem.isRemote()) {
					trackName = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				} else {
					trackName = title;
				}
			} else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					trackName = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Stores the request first because the rationale dialog, the system permission answer and
	 * onActivityResult all read it back from the fields. With the storage permission already
	 * granted it starts the service at once; otherwise the answer comes later to
	 * onRequestPermissionsResult with the same request code.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the explanation dialog asks first,
			// and only OK goes on to the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// showConfirmDialog gives this one listener to both buttons, so
								// which tells them apart; anything but OK drops the request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio350003.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"
												},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{
							"android.permission.WRITE_EXTERNAL_STORAGE"
					}, requestCode);
			return;
		}
		// Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification sound), 3 to 4
		// (alarm sound), as getSoundTypeName names them.
		switch (requestCode) {
			case 1:
				startSetRingtoneService(pendingIndex, 1);
				break;
			case 2:
				startSetRingtoneService(pendingIndex, 2);
				break;
			case 3:
				startSetRingtoneService(pendingIndex, 4);
				break;
		}
		// The request is over once the service was started, so the fields go back to -1.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks the playlist manager to read Audio350003_playlist.json, passing maxAge in milliseconds.
	 * The answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.LOAD", null, this, Audio350003_PlaylistManager.class);
		loadIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350003_playlist.json");
		loadIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Called with the fetched listener stats, or with none, when the fetch ends. The fetch state
	 * is cleared at once, while the dialog work is posted to the handler so it runs after the
	 * current callback returns. The posted code removes progress dialog 3, fills the info fields
	 * and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			Runnable target = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String infoText = "";
					// Null stats, or the very instance ListenerStats.empty() returns (compared by
					// reference), leave only the item title and no status lines.
					if (stats == null || stats == ListenerStats.empty()) {
						trackInfoTitle = item.title;
					} else {
						String lineSep = System.getProperty("line.separator");
						// A non-empty stream title is added under the item title after a blank
						// line.
						if (stats.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + stats.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Each status line is separated by the system line separator: online
						// state, current and unique listeners, peak, maximum and bitrate.
						infoText = infoText + getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						infoText = infoText +lineSep
								+ getString(R.string.metadata_current_listeners,
								stats.currentListeners,
								stats.uniqueListeners);
						infoText = infoText +lineSep
								+ getString(R.string.metadata_peak_listeners,
								stats.peakListeners);
						infoText = infoText +lineSep
								+ getString(R.string.metadata_max_listeners,
								stats.maxListeners);
						infoText = infoText + lineSep
								+ getString(R.string.metadata_bitrate,
								stats.bitrate);
					}

					trackInfoShoutcast = infoText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new info dialog always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isDifferentFromLastHtml(item.uri);
				}
			};
			handler.post(target);
		}
	}

	/**
	 * Lets the listener and callback classes outside this class reach the private method.
	 */
	static void showTrackInfo(Audio350003 activity, AudioItem item, ListenerStats stats) {
		activity.showTrackInfo(item, stats);
	}

	// The fetch is over: no task runs and no item waits.
	static void resetTrackInfoState(Audio350003 activity) {
		activity.currentTask = null;
		activity.pendingItem = null;
	}

	// The fields are already set when this runs, so there is nothing to stop or clear.
	static void stopTrackInfoAnimation(Audio350003 activity) {
	}

	/**
	 * Makes the next info dialog open scrolled to the top.
	 */
	static void applyTrackInfoState(Audio350003 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, updates the indicator and
	 * stores it under PLAYLIST_MODE. toastText is the toast; menu items pass null to show none.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist servicePlaylist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service playlist gets the same mode, but is reshuffled only when there is no local
		// playlist or the service playlist does not hold the same items as the local one.
		servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItemsAs(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		// recyclerView is set in onCreate, so this must not run before it.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getSavedShuffleMode sees the new mode at once,
				// as onClick's next toggle needs.
				edit.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE only retints the button in the active color and keeps its image; SEQUENTIAL and any
	 * other mode reset the shuffle image and tint it inactive. Java picks the case by value, so
	 * the default being listed first changes nothing.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		Drawable drawable;
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				default:
					drawable = this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS shows the plain repeat icon in the active
	 * color; OFF and any other mode show it in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		Drawable drawable;
		ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (repeatMode) {
				default:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(drawable);
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					icon.setImageDrawable(drawable);
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(drawable);
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					drawable = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					icon.setImageDrawable(drawable);
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through its setRepeatMode call, while the local
	 * playlist gets the field; the mode is stored under REPEAT_MODE so the next toggle reads it
	 * back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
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
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share clickListener, so it must switch on which; cancelListener handles back or
	 * a touch outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * playing says whether the service is playing. Pause shows only when it plays this playlist, and
	 * exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		// The buttons are looked up once and cached, since the controls are inflated from a
		// ViewStub in onCreate.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the cache
	 * service maps the path to a file and the file must exist.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * False for a null url or one equal to lastBadHtml; any other url, such as a new stream
	 * address, gives true.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		if(url == null || url.equals(lastBadHtml))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Stores the request, then explains why the write-settings permission is needed. OK opens the
	 * system screen for this package with request code 50, and onActivityResult picks the stored
	 * request up again; any other answer drops it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.torvilia.nickyjamxremix"));
						startActivityForResult(intent, 50);
						return;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		});
	}

	// Keeps the track list in step with the playlist the service is playing.
	private void syncWithServicePlaylist(Playlist loaded) {
		// Does nothing without a bound service or a loaded playlist.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// When the service holds some other playlist object, the service's list is
				// replaced only if it comes from the same source; a different source makes the
				// method return and the service keeps playing its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameSource(loaded)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is used only when its item there is still the service's
					// current item; otherwise the current item is searched in the loaded list,
					// first as an item and then by uri. For example, if the loaded list moved the
					// playing track from row 2 to row 5, indexOf finds 5.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = loaded.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = loaded.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loaded.isValidIndex(trackIndex)) {
						loaded.setCurrentIndex(trackIndex);
					}
				}
				// The loaded list takes over the service's playback state and is then handed to
				// the service, which restarts positions from 0.
				loaded.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is made and reused, so each new message updates that toast; null or empty messages
	 * show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * color -1 means take the primary color of the toolbar theme; when there is no such theme,
	 * activeColor keeps its previous value. inactiveColor comes from the theme's secondary color,
	 * computed with activeColor passed in, and equals activeColor when there is no theme. The
	 * transport controls and time texts get activeColor, the shuffle and repeat indicators
	 * inactiveColor.
	 */
	private void applyThemeColors(int color) {
		int themeId;
		if (color == -1) {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledTheme(this, themeId));
				this.activeColor = color;
			}
		} else {
			this.activeColor = color;
		}
		this.inactiveColor = this.activeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledTheme(this, themeId), this.activeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.activeColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(this.activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicateShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicateShuffle != null) {
			indicateShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicateRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicateRepeat != null) {
			indicateRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(this.activeColor);
		}
	}

	/**
	 * Checks in this order, with a long toast for the first that fails: external storage mounted,
	 * a playlist, an item at index, not a live stream, and a ringtone (type 1) only on a device
	 * with telephony. Then SetRingtoneService gets the item, the playlist folder and the sound
	 * type, and replies with a broadcast.
	 */
	private void startSetRingtoneService(int index, int soundType) {
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			} else if (!hasTelephony() && soundType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			} else {
				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM", audioItem);
				setRingtone.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(setRingtone);
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the row locally, hands the whole playlist to the service and sends the play action
	 * with the index. Nothing is sent when the adapter has no item there or the service is not
	 * bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			play.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index);
			startService(play);
			// Clearing titleView makes bindSeekBar fetch the now-playing text from the service
			// again.
			titleView = null;
			// Without a bound service the play intent is also used to bind; onServiceConnected
			// then calls bindSeekBar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Lowercases the type name, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Only 1, 2 and 4 are valid; anything else throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Records the text before touching the view so the state is kept even while the view is
	 * missing.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays named in the
	 * extras and save it as Audio350003_playlist.json. The builder carries only key, source and
	 * the saved modes. The answer arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio350003_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio350003/playlist_822471_681005_350003";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		// The built playlist is handed to the manager through its static setter before the service
		// is started.
		Audio350003_PlaylistManager.setCurrentPlaylist(builder.build());
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio350003_track_files);
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio350003_track_titles);
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio350003_track_descriptions);
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio350003_track_types);
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350003_playlist.json");
		expand.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);
		// The animation stops on the PLAYLIST_EXPANDED broadcast, or on an ERROR broadcast with
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and swaps in the current playlist after that. The scroll
	 * position comes back from listIndex in the activity's own preferences, written by
	 * savePlaylistState.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio350003));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
		// A pending refresh starts track 0 only when the service is stopped, or paused on another
		// source; playback of this list or of another playing list is left alone.
		if (refreshPending && playlist != null && audioService != null) {
			boolean playingThisPlaylist = playlist.isSameSource(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
				playTrack(0);
			}
			refreshPending = false;
		}
	}

	/**
	 * A named file, shared with any code that opens the same name; the list position lives in
	 * getPreferences instead, which belongs to this activity only.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.torvilia.nickyjamxremix.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing key reads as OFF. valueOf throws for a stored name that is not a RepeatMode
	 * constant. The fallbacks below apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * A missing key reads as SEQUENTIAL, and an unknown stored name makes valueOf throw; the
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Saves the first fully visible row, using 0 when no row is fully visible (-1). The playlist's
	 * player state and current index are saved with it. Nothing is written before the layout
	 * manager exists.
	 */
	private void savePlaylistState() {
		int firstVisible = 0;
		SharedPreferences prefs = null;
		SharedPreferences.Editor edit = null;
		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Compares sources only, so it is true even while the service is stopped on this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
	}

	/**
	 * Before API 23 (M) there is no runtime check, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as a
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * With the refresh item present its action view is expanded; otherwise progressWhenReady makes
	 * onCreateOptionsMenu start the animation when the item is created.
	 */
	private void startRefreshAnimation() {
		boolean showProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgress = false;
		}
		progressWhenReady = showProgress;
	}

	/**
	 * Also clears progressWhenReady so a later menu rebuild does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Enables the bar only while the service plays this playlist. The bar's maximum is the service
	 * duration and its progress the current position, so seekTo gets the same units back. A
	 * position or duration of -1 shows "0:00".
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The now-playing text is fetched only when the title view is not yet cached,
					// as after playTrack or onStop cleared it.
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);

					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);
					String totalTimeString = "0:00";
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalTimeString = TimeFormatter.format(duration);
					}
					setTotalTimeText(totalTimeString);
					// progressRunnable then keeps the bar moving once a second while playback
					// lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only within this playlist; progress set from
						// code does not seek.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to write
	 * the JSON file; the PLAYLIST_SAVED reply takes no action here.
	 */
	private void savePlaylist() {
		Intent save = new Intent("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.SAVE", null, this, Audio350003_PlaylistManager.class);
		save.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350003_playlist.json");
		Audio350003_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Connection to AudioService; its binder is a ServiceBinder whose serviceRef gives the service
	 * instance.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			bindSeekBar();
			// A service paused on this playlist blinks the time display.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
				blinkTimer.start();
			}
			Playlist servicePlaylist;
			// When the service already holds a non-empty list from the same source, this activity
			// adopts that very object so both share the current index and state; when the service
			// has no list or an empty one, it gets the local list instead.
			if (playlist != null && audioService != null) {
				servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts the first track once the service is known.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The indicators follow the saved modes, not the service's.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService is kept, so code that checks it for null still sees the old reference.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService: asks it to load Audio350003_cache.dat, then starts a
	 * CacheSyncTask bound to this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.requestLoad("Audio350003_cache.dat");
			syncTask = new CacheSyncTask();
			// The task's constructor leaves activity null, so it must be set before execute.
			syncTask.activity = Audio350003.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			fetchTask = null;
		}
	};
	/**
	 * Runnable given to BlinkTimer; each run flips the time text between visible and invisible.
	 * Started when the service pauses on this playlist and stopped, with the text made visible, in
	 * the other states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms while the service is playing and stops reposting once it is
	 * not; bindSeekBar starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onTrackClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a telephony device, matching the check in
		// startSetRingtoneService.
		if (ringtoneEnabled && hasTelephony()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio350003_activity_title);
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
		// The class names of the top-level screens; the parent checker reads them to decide on the
		// up arrow.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent checker treats every navigation style the same.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the return from the write-settings screen opened by
		// requestWriteSettingsPermission. With the permission now given, the stored request goes
		// on to the storage permission step; without it the request is dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (!(pendingRequestCode == -1 || pendingIndex == -1)) {
						requestStoragePermissionAndSet(pendingRequestCode, pendingIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
				break;
		}
		// Every request code also reaches the superclass.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
        int viewId;
		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				// The play button hands the local playlist to the service and plays its current
				// index, or 0 without a playlist, with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
					startService(play);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prev);
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(next);
				} else if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored mode, so two taps return to the first state.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
		int index;
		Intent share = null;
		Intent cache;
		String shareText;
		AudioItem audioItem;
		boolean repaint;
        int groupId;
		// Item ids carry the row index and group ids the action, as added in
		// onCreateTrackContextMenu: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
		// Groups 11 to 19 act on the cache and the player for the same row.
		if (itemId != -1) {
			index = itemId;
            groupId = menuItem.getGroupId();
            repaint = false;
			// Each group below that breaks instead of returning still ends at the return true
			// after the switch; only groups not listed go to the superclass.
			if (groupId != 6) {
			    switch (groupId) {
                // The sound-setting groups need two permissions in turn: on API 23 and later write
                // settings first, then storage, then the service call.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The track display text is used, with the app title as a fallback
                                // when it is empty.
                                shareText = getTrackDisplayText(audioItem);
                                if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultSourceId));
                                }
                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
                        if (share != null) {
                            startActivity(share);
                            return true;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Group 11 downloads with autoplay: a bound cache service is called
                            // directly, otherwise an intent starts it. When the download ends,
                            // AudioCacheServiceReceiver plays the row.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true);
                            } else {
                                cache = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                                cache.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", true);
                                startService(cache);
                            }
							getAnalyticsEventName();
    						getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, false);
                            } else {
                                cache = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                                cache.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false);
                                startService(cache);
                            }
                            return true;
                        }
                    }
                    break;
                // Cancel needs a bound cache service; without one the group does nothing.
                case 13:
                    if (!(playlist == null || cacheService == null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
					getAnalyticsEventName();
    				getActivityTitleForAnalytics();
                    return true;
                // Pause and stop act only when the row is the current track of the list the
                // service plays.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;
                // Restart on the playing row seeks to 0 and resets its stored progress; on another
                // row only the stored progress is reset, which needs the cache service. The list
                // is redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            repaint = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            repaint = true;
                        }
                        if (repaint) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Delete goes to a bound cache service, or else through a DELETE intent.
                case 19:
                    if (!(playlist == null)) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            cache = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", audioItem.uri);
                            startService(cache);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            	}
			} else if (playlist != null) {
				audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        Playlist.PlaylistBuilder builder;
		// The base onCreate sets the content view and the toolbar, so the views below exist from
		// here on.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio350003_activity_title);

		// The player bar comes from a ViewStub; when inflating yields nothing, the stub is hidden.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the id set in its own layout.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				controls.setVisibility(View.GONE);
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The recycler view is required; no null check guards it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean updatePlaylist = true;
		if (defaultSourceId == -1) {
			defaultSourceId = AppTitles.getDefaultSourceId(this);
		}
		// Restores the info dialog's content, the fetch in progress, the status text and the
		// refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress at recreation makes the playlist load below ignore any age
			// limit.
			if (pendingItem != null) {
				updatePlaylist = false;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// While the manager is busy, this screen waits for its broadcast instead of starting a new
		// load or build.
		if (!Audio350003_PlaylistManager.isLoading(this)) {
			// An expandable playlist is loaded from the saved JSON; otherwise it is built at once
			// from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio350003_track_types, R.array.Audio350003_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed while the info dialog is showing or a fetch
				// was pending.
				long age = 86400000;
				if (showingTrackInfo || !updatePlaylist) {
					age = 0;
				}
				loadPlaylist(age);
			} else {
				builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio350003/playlist_822471_681005_350003";
				builder = builder.fromResources(this, R.array.Audio350003_track_files, R.array.Audio350003_track_titles, R.array.Audio350003_track_descriptions, R.array.Audio350003_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// With a saved state these flags were restored above; otherwise they are worked out
			// here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio350003_track_types, R.array.Audio350003_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already running gets its refresh animation back.
			if (Audio350003_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the toolbar theme's color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The platform creates each managed dialog once per id and calls onPrepareDialog before
		// every show, so the content is filled there and not here.
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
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
			// The progress dialog's cancel stops the running task and removes the dialog, so the
			// next showDialog(3) builds a new one.
			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is shown as an action with the share icon; the refresh item is kept only
		// when needRefreshAction is set.
		int showAlways = MenuItem.SHOW_AS_ACTION_ALWAYS;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(showAlways);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(showAlways);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// An animation asked for before the menu existed is started now that the item is
			// there.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Ends with the base class helper, which adds no items of its own.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled so its result does not reach a destroyed screen.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result false lets the superclass try the item; the shuffle items always return false
		// after acting.
		boolean result = true;
		// ALL_TRACKS is the default so the repeat_mode_all case can pass it unchanged.
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		final Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
    			getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
				} else {
					result = false;
				}
				break;
			case R.id.share:
				String shareText = "";
				// Without a track in the service, the local current item is described; otherwise
				// the service's now-playing text is used unless it is the no_track string, and
				// remote items get their uri appended.
				if (audioService == null || !audioService.hasTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = getTrackDisplayText(playlist.getCurrentItem());
					}
				} else {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						String noTrackText = getString(R.string.no_track);
						if (!nowPlaying.equals(noTrackText)) {
							shareText = getString(R.string.listening_to, nowPlaying);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				}
				// Empty text falls back to the app title.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultSourceId));
				}
				Intent share = new Intent("android.intent.action.SEND");
				share.setType("text/plain");
				share.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(share);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					break;
				}
				break;
			default:
				result = false;
				break;
		}
		if (!result && super.onOptionsItemSelected(item)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and player state each time the screen leaves the foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleView;
		if(id != TRACK_INFO_DIALOG_ID)
		{
			if(id == 3)
			{
				// Dialog 3 is the progress dialog; preparing it starts the fetch for pendingItem.
				// The task's callback removes it and shows the track info dialog. With no pending
				// item, the dialog is removed, with a toast, through a posted call rather than during
				// its own preparation.
				final AudioItem item = pendingItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// Live streams get listener stats from RemoteMetadataTask, unless the path
						// equals lastBadHtml, in which case the dialog opens at once with empty
						// stats.
						if(isDifferentFromLastHtml(item.uri))
						{
							pendingItem = item;
							RemoteMetadataTask htmlTask = new RemoteMetadataTask(new Audio350003LoadCallback(this, item));
							currentTask = htmlTask;
							htmlTask.execute(new String[]{item.uri});
						}
						else showTrackInfo(item, ListenerStats.empty());
						return;
					}
					pendingItem = item;
					TrackInfoListener listener = new Audio350003TrackInfoListener(this, item);
					// Bundled tracks are opened from the assets, prefixed with the playlist
					// folder, or Playlist.ASSET_FOLDER without a playlist: folder "audio" and uri
					// "a.mp3" open "audio/a.mp3". The task closes the descriptor.
					if(item.isAsset())
					{
						AssetMetadataTask assetInfoTask = new AssetMetadataTask(listener);
						currentTask = assetInfoTask;
						try
						{
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
							if(folder != null && !"".equals(folder)) path = folder + "/" + path;
							assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if(handler != null) handler.post(new Audio350003ShowInfoTask(this, item));
						}
						return;
					}
					// Any other track has its tags read from its uri by StreamMetadataTask.
					StreamMetadataTask mediaInfoTask = new StreamMetadataTask(listener);
					currentTask = mediaInfoTask;
					mediaInfoTask.execute(new String[]{item.uri});
				}
				else if(handler != null) handler.post(new Audio350003ToastTask(this));
			}
		}
		else if(showingTrackInfo && (trackInfoView != null))
		{
			// Fills dialog 2 from the saved fields; each section's heading, line and text are
			// hidden when its value is null or empty.
			titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if(titleView != null)
			{
				titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(titleView != null)
				{
					titleView.setText(trackInfoArtist);
					titleView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(titleView != null) titleView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(titleView != null)
				{
					titleView.setText(trackInfoAlbum);
					titleView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(titleView != null) titleView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(titleView != null)
				{
					titleView.setText(trackInfoYear);
					titleView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(titleView != null) titleView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(titleView != null)
				{
					titleView.setText(trackInfoShoutcast);
					titleView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(titleView != null) titleView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(titleView != null)
				{
					titleView.setText(trackInfoDescription);
					titleView.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// The scroll is posted because the ScrollView is not laid out yet while the
					// dialog is being prepared.
					if(scrollView != null) scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
				}
			}
			else
			{
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(titleView != null) titleView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode;
		int id;
		// Checks the submenu items that match the saved modes each time the menu is shown.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				int checkId;
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_off;
				} else {
					checkId = R.id.shuffle_mode_on;
				}
				mode = subMenu.findItem(checkId);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu subMenu = mode.getSubMenu();
			if (subMenu != null) {
				repeatMode = getSavedRepeatMode();
				// off is the default, used for any mode not listed.
				id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				mode = subMenu.findItem(id);
				if (mode != null) {
					mode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
		int sound;
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4; a granted permission starts the
		// service with the stored row.
		switch (requestCode) {
			case 1:
				// A denial, or an empty result from an interrupted request, sets nothing.
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
					sound = 1;
					startSetRingtoneService(pendingIndex, sound);
				}
				break;
			case 2:
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
					sound = 2;
					startSetRingtoneService(pendingIndex, sound);
				}
				break;
			case 3:
				if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
					sound = 4;
					startSetRingtoneService(pendingIndex, sound);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grant);
				break;
		}
		// The stored request is cleared for every code, including those passed to the superclass.
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-built playlists are refreshed on return: an EXPANDED status expands again,
		// a SAVED one loads the file with a 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refreshAds();
			PlaylistStatus status = Audio350003_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is being recreated with retained state; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		View view;
		super.onSaveInstanceState(outState);
		// A fetch in progress is saved so onCreate knows one was pending.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise no
		// position is saved and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the START action and player type 0 unless a bind is already done or waiting;
		// onServiceConnected follows.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startService = new Intent("com.torvilia.nickyjamxremix.audio.action.START", null,
					this, AudioService.class);
			startService.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
			bindService(startService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, and onStop unregisters it and
		// sets it back to null.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, intentFilter);
		}
		// Until the service connects this finds no service and disables the bar; the connection
		// callback binds it again.
		bindSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless the manager is already saving.
		if (playlistExpandable && !Audio350003_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// The service is unbound but not stopped, so playback can go on in the background.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// The cached views are dropped so their lookups run again on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int bodyColor) {
		// -1 means no toolbar color, which leaves the player bar background unchanged.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// bodyColor is the toolbar theme's primary color, or -1 when there is none.
		applyThemeColors(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the player bar from AudioService broadcasts, but only while the service plays this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			AudioService.PlaybackState playbackState;
			if ("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.STATE");
				intent.getIntExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state name is missing or not a PlaybackState constant.
				playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Stopping clears the title unless it already shows the no_track text.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						bindSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				int position;
				if ("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						position = intent
								.getIntExtra(
										"com.torvilia.nickyjamxremix.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
								.format(position));
					}
				} else {
					String text;
					if ("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED"
							.equals(action)) {
						text = intent
								.getStringExtra("com.torvilia.nickyjamxremix.extra.NOW_PLAYING_TEXT");
						// An empty text shows no_track; a non-empty text sent while the service is
						// stopped clears the title, unless it already shows no_track.
						if (text == null || text.length() == 0) {
							text = getString(R.string.no_track);
						} else if (audioService != null && audioService
								.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							text = "";
						}
						setTitleText(text);
					} else if ("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED".equals(action)) {
					} else if ("com.torvilia.nickyjamxremix.broadcast.ERROR"
							.equals(action)) {
						String message = intent
								.getStringExtra("com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE");
						if (message != null) {
							setTitleText(message);
						}
					}
				}
			}
		}
	}

	/**
	 * A finished download (or one already cached) asked to autoplay plays that track; a status
	 * change redraws the list.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (intent.getBooleanExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false) && playlist != null) {
				// indexOfUri gives -1 for a uri not in this playlist, and then nothing plays.
				int index = playlist.indexOfUri(intent.getStringExtra("com.torvilia.nickyjamxremix.extra.FROM_URI"));
				if (index != -1) {
					playTrack(index);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's answers: a loaded or expanded playlist replaces the local
	 * one, a missing file starts an expansion, and an expansion error stops the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist loaded;
			String action = intent.getAction();
			boolean playingThisPlaylist = false;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playingThisPlaylist is worked out before playlist is replaced by the loaded one.
				// Afterwards isSameSource would compare the service's list against the new object
				// instead of the one the service was given.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSameSource(playlist))) {
					playingThisPlaylist = true;
				}
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				// The new playlist is read from the manager's static holder and gets the saved
				// modes before it is synced, shown and given to the service.
				loaded = Audio350003_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// A loaded list is saved again right away; the expanded list was already saved
					// by the manager when the expansion was asked with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					bindSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// A service with no playlist counts as playing this one, so it gets the expanded
				// list.
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist()
						.isSameSource(playlist))) {
					playingThisPlaylist = true;
				}
				repeatMode = getSavedRepeatMode();
				shuffleMode = getSavedShuffleMode();
				loaded = Audio350003_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The animation stops even when no playlist was returned.
				stopRefreshAnimation();
			} else if ("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING acts.
					PlaylistStatus status = PlaylistStatus
							.valueOf(text);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							return;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
					}
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither one changes
	 * anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Runs off the main thread, reading the activity's playlist and services directly. It brings
	 * each cached playlist entry in line with the network and the player, and redraws the list
	 * when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio350003 activity;

		CacheSyncTask() {
			activity = null;
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean wifiConnected = NetworkUtils.isWifiConnected();
				boolean downloadAllowed = NetworkUtils.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean currentIsPlaylist = activity.playlist
							.isSameSource(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (currentIsPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, an empty item stands in, so
						// isSameAs matches no row as current.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					// The loop stops at the next row once the task is cancelled, as onStop does.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String path = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (activity.cacheService.containsItem(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A downloaded entry is marked invalid unless Wi-Fi is connected
								// and its file exists.
								if (cacheItem.downloaded && !(wifiConnected && activity.cachedFileExists(path))) {
									activity.cacheService.setFileValid(path, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading when a network is available and
								// the item can be downloaded and is not a live stream.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(playlistItem.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!currentIsPlaylist || !isCurrentItem)) {
									// An entry marked playing or streaming that is not the
									// service's current track of this list is reset to STOPPED.
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track takes the service's state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (currentIsPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the validity check runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String path = playlistItem.uri;
							if (activity.cacheService.containsItem(path)
									&& activity.cacheService.getItem(path).downloaded
									&& !(wifiConnected && activity.cachedFileExists(path))) {
								activity.cacheService.setFileValid(path, false);
								changed = true;
							}
						}
					}
				}
			}

			// The boxed flag goes to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only for an uncancelled task that changed an entry.
			if (!isCancelled() && changed.booleanValue()
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
