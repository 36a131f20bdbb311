/*
 * Runs a screen that lists a playlist of audio tracks and drives its playback, downloads and
 * per-track actions. In onStart it binds AudioService for playback and AudioCacheService for
 * downloads and registers four broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters. The playlist is either built straight from resource arrays in onCreate or loaded
 * and expanded by Audio350008_PlaylistManager, whose broadcasts hand the result back through its
 * static getPlaylist. Shuffle and repeat modes persist in a named preferences file, and list
 * position in the activity's own preferences. Track details flow from the context menu through
 * pendingItem, a progress dialog, a metadata task and showTrackInfo into the info dialog.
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
import android.content.res.Resources;
import android.graphics.Color;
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

public class Audio350008 extends AndromoActivity implements View.OnClickListener,	AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener
{
	/**
	 * Despite the BUNDLE_ prefix, savePlaybackState writes these three to the activity's own
	 * SharedPreferences, not to a Bundle; of them only listIndex is read back, by refreshList, to
	 * restore the scroll position.
	 */
	private static final String BUNDLE_KEY_LIST_INDEX = "listIndex";
	private static final String BUNDLE_KEY_PLAYER_STATE = "playerState";
	private static final String BUNDLE_KEY_CURRENT_TRACK = "currentTrack";

	/**
	 * Name of the preferences file that holds the shuffle and repeat modes, stored as enum names
	 * so getShuffleMode and getRepeatMode can parse them back with valueOf.
	 */
	private static final String PLAYBACK_SETTINGS_NAME = "com.torvilia.nickyjamxremix.AudioActivity";
	private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";

	// Context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry is added with one of these as its group and the track's playlist
	 * index as its item id, so onContextItemSelected recovers both the action and the track from
	 * the chosen MenuItem alone.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_TOGGLE_PAUSE = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_RESET_PROGRESS = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each once, and onPrepareDialog refills it
	 * every time showDialog is called.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	/**
	 * The three sound codes serve both as permission request codes and as pendingRequestCode
	 * values, so onRequestPermissionsResult and setRingtoneAfterPermission switch on the same
	 * numbers; -1 is kept for no pending request. REQUEST_WRITE_SETTINGS is an activity result
	 * code instead.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean firstLaunch = true;

	/**
	 * Keys for the instance-state Bundle: onSaveInstanceState writes every one and onCreate reads
	 * them back, so a renamed key must change in both places.
	 */
	private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_KEY_LAST_ERROR_HTML = "LastBad7Html";
	private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_KEY_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

	private static final int recyclerViewResourceId = R.id.recycler;
	private static final int listItemResourceId = R.layout.audio_list_row_audio350008;
	private static final int toolbarThemeId = R.attr.toolbar_theme;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Rotation of the default display, read once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Created and started each time the cache service connects, and cancelled and dropped in
	 * onStop.
	 */
	private Audio350008.CacheRefreshTask cacheTask;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the string material.
	 */
	private static AndromoActivity.ActivityParentChecker parentChecker = new AndromoActivity.ActivityParentChecker();
	private String statusText;
	/**
	 * -1 means unset; onCreate replaces it with AppTitles' default source id, which the share
	 * fallbacks pass to AppTitles.getTitle.
	 */
	private int themeStyle = -1;

	/**
	 * True when the playlist comes from Audio350008_PlaylistManager rather than straight from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to play track 0 at the next chance: onServiceConnected plays and clears it once a
	 * playlist and service both exist, and refreshList does the same when the service is stopped
	 * or paused on another playlist. onCreate resets it to false.
	 */
	private boolean autoplayPending;
	/**
	 * Raised in onRetainCustomNonConfigurationInstance during a configuration change and lowered
	 * in onPause.
	 */
	private boolean configChanging;
	/**
	 * Remembers that the refresh spinner should show while no menu exists yet: updateRefreshItem
	 * sets it when refreshItem is null, and onCreateOptionsMenu replays the spin once the item is
	 * found. It survives recreation through the Bundle.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * false.
	 */
	private boolean refreshAvailable;
	private MenuItem refreshItem;
	/**
	 * The list the adapter shows. onServiceConnected may swap it for the service's own instance
	 * when both come from the same source, after which both sides hold the same object.
	 */
	private Playlist playlist;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private  View trackInfoView;
	/**
	 * These views are found lazily. onStop nulls titleView and seekBar, and playTrackAt nulls
	 * titleView, so the next setTrackTitle or updateSeekBar looks the view up again; updateSeekBar
	 * copies the service's title only when titleView is null.
	 */
	private  TextView titleView;
	private  TextView currentTimeView;
	private  TextView totalTimeView;
	private  SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private boolean blinkVisible = false;
	/**
	 * Created when the activity object is constructed, so it posts to that thread's looper;
	 * showTrackInfo and onPrepareDialog use it to run dialog work there.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Default tints until applyToolbarTheme overwrites them: activeColor for the transport buttons
	 * and time labels, inactiveColor for the shuffle and repeat indicators when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBinding marks a bind request in flight so onStart does not issue a second one before
	 * onServiceConnected sets serviceBound; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private TrackInfoLoader loaderTask;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The four context switches are checked both when the menu is built and when an entry is
	 * chosen; shareMenuEnabled only decides whether the options menu keeps its share item.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareMenuEnabled = true;
	private AudioService audioService;
	/**
	 * Kept and reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of stacking a second one.
	 */
	private Toast toast = null;

	/**
	 * Contents of the track info dialog. showTrackInfo or the helper classes fill them,
	 * onPrepareDialog copies them into trackInfoView, and onSaveInstanceState with onCreate
	 * carries them across recreation; package access lets the helpers write them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The location whose metadata lookup is not to be retried. Declared volatile, so a write from
	 * any thread is visible to the next read; isNotLastFailedUrl compares against it and the
	 * Bundle keeps it.
	 */
	volatile String lastFailedUrl;

	/**
	 * pendingItem is the track whose info is being fetched and trackInfoTask the loader doing it.
	 * onPrepareDialog sets them, and they are cleared once results arrive, the progress dialog is
	 * cancelled or the activity is destroyed; a non-null pendingItem is saved in the Bundle so the
	 * lookup restarts after recreation.
	 */
	AudioItem pendingItem;
	ActionTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * The sound request waiting on a permission or on the write-settings screen: a REQUEST_ code
	 * and a playlist index, both -1 when nothing waits.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with what the
	 * audio service is playing, off the main thread. The cache connection sets owner before
	 * execute; doInBackground reads the activity's fields directly and returns whether any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		private Audio350008 owner;

		@Override
		protected final Object doInBackground(Object... params) {

			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			// Without a playlist or a bound cache service nothing is checked and the task reports
			// no change.
			if (ownerPlaylist != null && owner.cacheService != null) {
				// Network state is sampled once per run, so every track in this pass is judged
				// against the same values.
				boolean onWifi = NetworkUtils.isWifiConnected();
				boolean availableOnline = NetworkUtils.isNetworkAvailable();

				if (owner.audioService != null) {
					// The rest of this branch compares each track with the service's current item,
					// but only when the service is playing a playlist from the same source.
					boolean playingThisPlaylist = owner.playlist.isSameSource(owner.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item, so no track here counts as the one playing.
					AudioItem currentItemPlaying = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem track = owner.playlist.getItem(index);
						if (track != null) {
							String location = track.uri;
							boolean currentItemIsPlaying = track.isSameAs(currentItemPlaying);

							if (owner.cacheService.containsItem(location)) {
								CacheItem cacheItem = owner.cacheService.getItem(location);
								if (cacheItem.downloaded && !(onWifi && owner.cachedFileExists(location))) {
									owner.cacheService.setFileValid(location, false);
									changed = true;
								}

								CacheItem.CacheState stat = cacheItem.state;
								// With a network, a queued record has its download started; tracks
								// that cannot be downloaded or are live streams stay queued.
								if (availableOnline && stat == CacheItem.CacheState.QUEUED) {
									// Convert queued to a downloading item
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										owner.cacheService.downloadFile(track.uri, false, false);
									}
								} else if ((stat == CacheItem.CacheState.PLAYING || stat == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentItemIsPlaying)) {
									// Reached for a record still marked PLAYING or STREAMING that
									// is not the current track of the playlist being played; it is
									// reset so the row no longer shows that status.
									owner.cacheService.setStatus(location, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Update the cache item if it's the current item
							if (playingThisPlaylist && currentItemIsPlaying) {
								// The current track's record mirrors the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; in any other service
								// state the continue leaves the record untouched and does not
								// count as a change.
								CacheItem.CacheState status;
								if (owner.audioService.isPlaying()) {
									status = owner.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (owner.audioService.isPaused()) {
									status = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								owner.cacheService.setStatus(location, status);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only file validity is checked; no playback status
					// is touched.
					int length = owner.playlist.size();
					changed = false;
					for (int index = 0; index < length && !isCancelled(); index++) {
						AudioItem track = owner.playlist.getItem(index);
						if (track != null) {
							String location = track.uri;
							if (owner.cacheService.containsItem(location) && owner.cacheService.getItem(location).downloaded
									&& !(onWifi && owner.cachedFileExists(location))) {
								owner.cacheService.setFileValid(location, false);
								changed = true;
							}
						}
					}
				}
			}

			// Boxed to Boolean here; onPostExecute casts it back.
			return changed;
		}

		/**
		 * Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so a
		 * cancelled pass never redraws the list; this override adds nothing.
		 */
		@Override
		protected final void onCancelled(){}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The redraw happens only when a record changed and the task was not cancelled in the
			// meantime.
			if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the audio service binding. On connect it reconciles playlists: a non-empty service
	 * playlist from the same source replaces the activity's and the adapter's, an empty or missing
	 * one receives the activity's playlist, and one from another source is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio350008.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio350008.this.serviceBound = true;
			// Runs before the playlist reconciliation below, and updateIndicators runs at the end;
			// the pause blink starts only when the service is paused on this playlist.
			Audio350008.this.updateSeekBar();
			if(Audio350008.this.isPlayingThisPlaylist() && Audio350008.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio350008.this.startBlinking();
			}

			if(Audio350008.this.playlist!=null && Audio350008.this.audioService!=null) {
				Playlist servicePlaylist = Audio350008.this.audioService.getPlaylist();
				if(servicePlaylist!=null && servicePlaylist.size() != 0) {
					if(Audio350008.this.playlist.isSameSource(servicePlaylist)) {
						Audio350008.this.playlist = servicePlaylist;
						Audio350008.this.audioService.startPosition = 0;
						Audio350008.this.audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)Audio350008.this.recyclerView.getAdapter();
						if(adapter!=null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio350008.this.audioService.setPlaylist(Audio350008.this.playlist);
					Audio350008.this.audioService.startPosition = 0;
					Audio350008.this.audioService.setAutoPlay(false);
				}

				// A pending autoplay starts track 0 here, once both the playlist and the service
				// are known.
				if(Audio350008.this.autoplayPending) {
					Audio350008.this.playTrackAt(0);
					Audio350008.this.autoplayPending = false;
				}

			}

			Audio350008.this.updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio350008.this.serviceBound = false;
		}
	};

	/**
	 * On connect the cache service loads its saved records from the named file and a fresh
	 * CacheRefreshTask starts; since onStart binds again after each onStop unbind, the
	 * reconciliation runs on every start.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio350008.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio350008.this.cacheBound = true;
			Audio350008.this.cacheService.requestLoad("Audio350008_cache.dat");
			Audio350008.this.cacheTask = new CacheRefreshTask();
			Audio350008.this.cacheTask.owner = Audio350008.this;
			Audio350008.this.cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Audio350008.this.cacheBound = false;
			Audio350008.this.loaderTask = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on each tick of blinkTimer and flips blinkVisible, so the current time alternates
		// between shown and hidden; stopBlinking forces it visible again.
		@Override
		public final void run() {
			if(Audio350008.this.currentTimeView!=null) {
				TextView timeView = Audio350008.this.currentTimeView;
				int visibility;
				if(Audio350008.this.blinkVisible) {
					// INVISIBLE keeps the layout
					// space, so the row does not shift while the time blinks.
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeView.setVisibility(visibility);
				Audio350008.this.blinkVisible = !Audio350008.this.blinkVisible;
			}

		}
	});

	/**
	 * Refreshes the seek bar and current time once, then reposts itself every 1000 ms for as long
	 * as the service reports playing; updateSeekBar starts the chain.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio350008.this.audioService!=null && Audio350008.this.seekBar!=null) {
				int position = Audio350008.this.audioService.getCurrentPosition();
				String timeText;
				// -1 from getCurrentPosition means no position is known, and the label falls back
				// to 0:00.
				if(position != -1) {
					Audio350008.this.seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					Audio350008.this.seekBar.setProgress(position);
					timeText = "0:00";
				}

				Audio350008.this.setCurrentTimeText(timeText);
				if(Audio350008.this.audioService.isPlaying()) {
					Audio350008.this.seekBar.postDelayed(Audio350008.this.seekUpdater, 1000L);
				}

			}
		}
	};

	/**
	 * Builds share text from a track: the title, then a parenthesised list of whichever of artist,
	 * album and year are non-empty, then the location for remote items, all placed into the
	 * listening_to string. For title Intro, artist Band, no album and year Y the text is Intro
	 * (Band, Y). A track without a title uses its location alone, and a null track passes an empty
	 * text to the format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text="";
		String artist;
		String album;
		String year;
		boolean hasArtist;
		boolean hasAlbum;
		boolean hasYear;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				artist = item.artist;
				album = item.album;
				year = item.year;
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					text = text + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					text = text + ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(com.torvilia.nickyjamxremix.R.string.listening_to, text);
	}

	/**
	 * Runs a sound request once storage permission is held. It records the request first so a
	 * later onRequestPermissionsResult can finish it; without permission it shows the rationale
	 * dialog when the platform asks for one, otherwise requests the permission with type as
	 * request code, and returns. With permission it sets the sound now and clears the record.
	 */
	private void setRingtoneAfterPermission(int type, int index) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// showPermissionDialog attaches this listener to both OK and Cancel, so which
				// tells them apart.
				showPermissionDialog(getString(com.torvilia.nickyjamxremix.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									// Anything other than the positive button
									// drops the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio350008.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												Audio350008.this.pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										Audio350008.this.pendingRequestCode = -1;
										Audio350008.this.pendingItemIndex = -1;
										break;
									default:
										Audio350008.this.pendingRequestCode = -1;
										Audio350008.this.pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								Audio350008.this.pendingRequestCode = -1;
								Audio350008.this.pendingItemIndex =  -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			return;
		}
		// A type outside the three codes does nothing but still clears the pending record below.
		switch (type) {
			default:
				break;
			case REQUEST_RINGTONE:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Asks Audio350008_PlaylistManager to load the saved playlist file with the given age limit;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, the latter
	 * leading to expandPlaylist. Callers pass 0 or 86400000 ms, which is 24 × 60 × 60 × 1000, one
	 * day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.LOAD",null, this, Audio350008_PlaylistManager.class);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350008_playlist.json");
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields from an item and optional listener stats and opens the info
	 * dialog. The request references are cleared at once on the calling thread, while the field
	 * writes and showDialog run in a Runnable posted to handler.
	 */
	void showTrackInfo(final AudioItem item,final ListenerStats result) {

		this.trackInfoTask = null;
		this.pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next showDialog
					// builds it afresh through onCreateDialog.
					Audio350008.this.removeDialog(DIALOG_GET_TRACK_INFO);
					String streamInfo = "";

					// A null or empty result, such as a live stream whose location equals
					// lastFailedUrl, shows only the item's own title with no stream section.
					if (result == null || result == ListenerStats.empty()) {
						Audio350008.this.trackInfoTitle = item.title;
					} else {
						// Despite its name, CRLF holds the platform line separator.
						String CRLF = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0) {
							// With a stream title the info title spans lines: item title, a blank
							// line, then the stream title.
							Audio350008.this.trackInfoTitle = item.title + CRLF + CRLF + result.getStreamTitle();
						} else {
							Audio350008.this.trackInfoTitle = item.title;
						}

						// Five lines of stream status: online or offline, current and unique
						// listeners, peak, maximum, and bitrate, each from a formatted string
						// resource.
						streamInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
									+ CRLF + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
									+ CRLF + getString(R.string.metadata_peak_listeners, result.peakListeners)
									+ CRLF + getString(R.string.metadata_max_listeners, result.maxListeners)
									+ CRLF + getString(R.string.metadata_bitrate, result.bitrate);

					}

					// Artist, album and year are blanked because this path only supplies title,
					// description and stream status; onPrepareDialog then hides those sections.
					trackInfoShoutcast = streamInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNotLastFailedUrl(item.uri);
				}
			});
		}
	}

	// The track-info helpers (ItemTrackInfoListener, ShowItemInfoTask) call these three around
	// filling the fields.
	void clearTrackInfoRequest() {
		// With both cleared, onSaveInstanceState stops saving the item and the progress dialog's
		// cancel listener finds no task to cancel.
		this.trackInfoTask = null;
		this.pendingItem = null;
	}

	void resetTrackInfoScroll() {
		// onPrepareDialog posts a scrollTo with this value, so zero opens the description at its
		// top.
		this.trackInfoScrollY = 0;
	}

	// Nothing to do here: onPrepareDialog fills the dialog from the fields.
	void prepareTrackInfoDialog() {
	}

	/**
	 * Tints the shuffle button: SHUFFLE keeps whatever drawable it has and uses activeColor,
	 * SEQUENTIAL restores the plain shuffle icon in inactiveColor, and any other mode does the
	 * same and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, redraws the list,
	 * updates the indicator, persists the mode and optionally shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when there is no activity playlist or
			// hasSameItemsAs reports a difference, so a list with the same items as the one
			// shuffled above is not shuffled again here.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameItemsAs(playlist)))
				servicePlaylist.shuffle();
		}

		// recyclerView is set in onCreate, so this method relies on running after it.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored and committed synchronously; getShuffleMode parses it
				// back with valueOf, so the stored text must stay a valid constant name.
				editor.putString(PREF_KEY_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Shows OFF as the plain repeat icon in inactiveColor, ONE_TRACK as the repeat-one icon in
	 * activeColor, ALL_TRACKS as the plain icon in activeColor, and any other mode as the plain
	 * icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service through its setter and to the activity's playlist field, then
	 * updates the indicator, persists the enum name and optionally shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Builds a message dialog whose OK and Cancel buttons both call okButtonListener, with
	 * onCancelListener for back presses or outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonListener)
				.setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button replaces play only while the service is playing this activity's
		// playlist; once both views are found, exactly one of the two is visible after each call.
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean cachedFileExists(String location) {
		// False for a missing cache service or a null or empty location, otherwise whether the
		// path the cache service gives for that location exists on disk.
		return cacheService != null && location != null && location.length() > 0
				&& new File(cacheService.getFilePath(location)).exists();
	}

	/**
	 * True only for a non-null location that differs from the stored lastFailedUrl.
	 */
	private boolean isNotLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Records the request and asks through showPermissionDialog; declining or cancelling clears
	 * the record in the same way as setRingtoneAfterPermission's dialog does.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.pendingRequestCode = type;
		this.pendingItemIndex = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// The positive button opens the system write-settings screen,
							// and onActivityResult picks up the pending request afterwards.
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.torvilia.nickyjamxremix"));
								Audio350008.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								Audio350008.this.pendingRequestCode = -1;
								Audio350008.this.pendingItemIndex = -1;
								break;
							default:
								Audio350008.this.pendingRequestCode = -1;
								Audio350008.this.pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio350008.this.pendingRequestCode = -1;
						Audio350008.this.pendingItemIndex = -1;
					}
				});
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareSync();
				// When the service already holds a list equal to the activity's current one, the
				// index search is skipped and only the playback state is copied over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					// A service holding a list from another source keeps it: the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSameSource(newPlaylist)) {
						return;
					}
					// The service's index is kept when its item matches the service's current
					// item; otherwise the current item is looked up in the new list, first as an
					// item and then by location. For example, service index -1 with a current item
					// whose location sits at position 5 of the new list gives 5. An index that
					// stays invalid leaves the new list's own index alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Picks the tint colors and applies them to the controls. For white, the active color is the
	 * primary color of the toolbar theme, unchanged if the theme attribute does not resolve; any
	 * other color is used as is. The inactive color is the theme's secondary color, defaulting to
	 * the active one, and tints only the shuffle and repeat indicators.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == Color.WHITE)
		{
			int resId = ThemeUtils.resolveResourceId(this, toolbarThemeId);
			if (resId != 0)
			{
				Resources.Theme toolbarTheme = ThemeUtils.getStyledTheme(this, resId);
				activeColor = ThemeUtils.getPrimaryColor(toolbarTheme);
			}
		}
		else
			activeColor = toolbarColor;

		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, toolbarThemeId);
		if (resId != 0)
		{
			Resources.Theme toolbarTheme = ThemeUtils.getStyledTheme(this, resId);
			inactiveColor = ThemeUtils.getSecondaryColor(toolbarTheme, activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Hands a track to SetRingtoneService as ringtone, notification or alarm sound after checking,
	 * in order, that external storage is mounted, a playlist exists, the index gives an item, the
	 * item is not a live stream and, for ringtones, that the device has a phone. Each failed check
	 * shows a long toast; the service's outcome arrives as a broadcast for SetRingtoneReceiver.
	 */
	private void setTrackAsSound(int index, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText( this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
						return;
					}
				}
				// Reached when the index is out of range or the playlist has no item there.
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText( this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Selects the index in the playlist, then, when the adapter yields a track there and the
	 * service is present, hands the playlist to the service and sends a play intent for that
	 * index. Binding follows only when not already bound; otherwise the seek bar is refreshed at
	 * once.
	 */
	private void playTrackAt(int index) {
		// Set the playlist's current index
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
			track = (AudioItem)adapter.getItem(index);

		// Play the item
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Start playback
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index);
			startService(intent);

			// Cleared so the next updateSeekBar looks the title view up again and copies the
			// service's now-playing text into it.
			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Lowercases Audio and appends _event, giving audio_event.
	 */
	private static String getEventName()
	{
		return ("Audio".toLowerCase()) + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the alarm, notification or ringtone
	 * constants.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return getString(resId);
	}

	/**
	 * Stores the text in statusText, which the Bundle preserves and the service receiver compares
	 * with no_track, before showing it.
	 */
	private void setTrackTitle(String statusText)
	{
		this.statusText = statusText;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(statusText);
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays: a fresh builder carrying the id,
	 * source, persisted modes and this class name goes to the manager through its static
	 * setPlaylist, and the intent names the four arrays, the save file and SAVE_AFTER_EXPANDING.
	 * The manager answers with PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio350008_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.playlistId = "Audio350008/playlist_822471_681005_350008";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio350008_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio350008_track_files);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio350008_track_titles);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio350008_track_descriptions);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio350008_track_types);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350008_playlist.json");
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use with this activity as
	 * track-click and context-menu listener, scrolls to the saved first visible row, and runs a
	 * pending autoplay. The autoplay test reads as stopped, or paused while the service holds a
	 * different source.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, listItemResourceId));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(BUNDLE_KEY_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (autoplayPending && playlist != null && audioService != null) {
			boolean playingThis = playlist.isSameSource(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !playingThis)
				playTrackAt(0);
			autoplayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PLAYBACK_SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Repeat mode comes from the preferences file, defaulting to OFF when unset; only when no
	 * preferences object is returned does it fall back to the playlist, then the service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION means no item is fully visible, e.g. an empty list, so 0 is stored
			// instead.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			// getPreferences is this activity's private file, separate from the shuffle and
			// repeat settings in PLAYBACK_SETTINGS_NAME. refreshList reads listIndex back from
			// here.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(BUNDLE_KEY_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(BUNDLE_KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(BUNDLE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds a playlist from the same source as the one shown;
	 * most control updates and the service receiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameSource(audioService.getPlaylist());
	}

	private void stopBlinking() {
		// The time view is forced visible because the timer may stop during a hidden phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from M. Before that, write-settings access is
		// granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as a phone; only PHONE_TYPE_NONE, as on devices
		// without a cellular radio, turns ringtone setting off.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the refresh spinner by expanding the refresh item's action view; without a menu yet,
	 * refreshSpinning is set so onCreateOptionsMenu can expand it later.
	 */
	private void updateRefreshItem() {
		boolean spinPending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spinPending = false;
		} else {
			spinPending = true;
		}
		refreshSpinning = spinPending;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Collapses the spinner if the menu exists and clears the pending flag either way.
	 */
	private void stopRefreshSpin() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * The playlist goes to the manager through its static setter before the SAVE intent, so the
	 * service reads this instance when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.SAVE", null, this,
				Audio350008_PlaylistManager.class);
		intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", "Audio350008_playlist.json");
		Audio350008_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Redraws both indicators from the persisted modes rather than from the playlist objects.
	 */
	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, such as an adapter's no-position value, are ignored.
		if(index<0) {
			return;
		}
		this.playTrackAt(index);
		Audio350008.getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-track menu, each entry carrying the playlist index as its item id. An invalid
	 * index adds nothing; a null item gets the generic title and no track info or cache entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, final int itemId){
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (contextRingtoneEnabled && hasPhone())
				menu.add(MENU_GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
			if (contextNotificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
			if (contextAlarmEnabled)
				menu.add(MENU_GROUP_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
			if (contextShareEnabled)
				menu.add(MENU_GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
			// The cache groups, handled in onContextItemSelected, fit only files that can be
			// downloaded. Toggle-pause plays like play, so it is not offered twice.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemId, 0, R.string.audio_context_menu_download_and_play);
				menu.add(MENU_GROUP_DOWNLOAD, itemId, 0, R.string.audio_context_menu_download);
				menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemId, 0, R.string.audio_context_menu_cancel_download);
				menu.add(MENU_GROUP_PLAY, itemId, 0, R.string.audio_context_menu_play);
				menu.add(MENU_GROUP_PAUSE, itemId, 0, R.string.audio_context_menu_pause);
				menu.add(MENU_GROUP_STOP_PLAYBACK, itemId, 0, R.string.audio_context_menu_stop);
				menu.add(MENU_GROUP_RESET_PROGRESS, itemId, 0, R.string.audio_context_menu_restart);
				menu.add(MENU_GROUP_DELETE_FROM_CACHE, itemId, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio350008_activity_title);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings screen is handled here: if writing is now allowed and a request
		// waits, it resumes, which may still ask for storage permission; otherwise the chained
		// assignment clears both pending values.
		if (requestCode == REQUEST_WRITE_SETTINGS)
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
					setRingtoneAfterPermission(pendingRequestCode, pendingItemIndex);
			} else
				pendingRequestCode = pendingItemIndex = -1;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Dispatches the transport and indicator buttons by view id.
		if (view != null) {
				final int id = view.getId();
				if (id == R.id.play) {
					if (audioService != null) {
						// Play hands over the activity's playlist and starts at its current index,
						// or at index 0 without a playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int index = 0;
						if (playlist != null)
							index = playlist.getCurrentIndex();
						intent.putExtra("com.torvilia.nickyjamxremix.extra.TRACK_INDEX", index);
						intent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
				} else if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.stop) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				} else if (id == R.id.prev) {
					// When another playlist is playing, prev and next only move this list's
					// current index and redraw, leaving the service alone.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						}else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.next) {
					if(isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if(playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter!=null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				} else if (id == R.id.indicator_shuffle) {
					// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF, each with a toast.
					if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					}
				} else if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items without an id go to the base class. Track info is handled first and the switch
		// covers the rest; a case that breaks without acting still reaches return true at the end,
		// so the event counts as consumed.
		int itemId = item.getItemId();
		if (itemId == View.NO_ID)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO)
		{
			// The track info is loaded when the progress dialog is prepared
			if (playlist != null)
			{
				AudioItem trackInfoItem = playlist.getItem(itemId);
				if (trackInfoItem != null)
				{
					trackInfoItem.type.isLiveStream();
					// pendingItem must be set before showDialog because onPrepareDialog reads it
					// to pick a loader.
					pendingItem = trackInfoItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case MENU_GROUP_RINGTONE:
				if (contextRingtoneEnabled)
				{
					// With write-settings access the storage permission step runs next; without it
					// the settings screen comes first.
					if (canWriteSettings())
						setRingtoneAfterPermission(REQUEST_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (contextNotificationEnabled)
				{
					if (canWriteSettings())
						setRingtoneAfterPermission(REQUEST_NOTIFICATION, itemId);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
					return true;
				}
				break;
			case MENU_GROUP_ALARM:
				if (contextAlarmEnabled)
				{
					if (canWriteSettings())
						setRingtoneAfterPermission(REQUEST_ALARM, itemId);
					else
						requestWriteSettingsPermission(REQUEST_ALARM, itemId);
					return true;
				}
				break;
			case MENU_GROUP_SHARE:
				if (contextShareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(itemId);
						if (shareItem != null)
						{
							// Share text for the chosen track; an empty result falls back to the
							// app title.
							String text = buildNowPlayingText(shareItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppTitles.getTitle(Audio350008.this, themeStyle));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// With the cache service bound the download starts directly; otherwise an
						// intent starts AudioCacheService with the location and AUTOPLAY true, and
						// AudioCacheServiceReceiver plays the track when DOWNLOADED or
						// ALREADY_IN_CACHE arrives with that flag.
						if (cacheService != null) {
							cacheService.downloadFile(downloadItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					// Same path as download-and-play, with AUTOPLAY false on the intent route so
					// nothing plays afterwards.
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(downloadItem.uri, false, false);
							return true;
						}
						Intent downloadIntent = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", downloadItem.uri);
						downloadIntent.putExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						cacheService.cancelDownload(downloadItem.uri);
						return true;
					}
				}
				break;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_TOGGLE_PAUSE:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; otherwise nothing is sent.
				if (audioService != null && playlist != null
						&& playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case MENU_GROUP_STOP_PLAYBACK:
				if (audioService != null && playlist != null
						&& playlist.isSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case MENU_GROUP_RESET_PROGRESS:
				// Restarting the current track seeks the service to 0 and zeroes the stored
				// progress; for any other track only the stored progress is zeroed, which needs
				// the cache service. The list redraws when either happened.
				if (audioService != null && playlist != null)
				{
					boolean calledSetProgress = false;
					boolean isSameList = playlist.isSameSource(audioService.getPlaylist());
					if (isSameList && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
						calledSetProgress = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(itemId), 0);
						calledSetProgress = true;
					}
					if (calledSetProgress)
					{
						RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
						if (recyclerAdapter != null)
						{
							recyclerAdapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_DELETE_FROM_CACHE:
				// Deletion goes to the bound cache service, or to AudioCacheService through a
				// DELETE intent when it is not bound.
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(downloadItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.torvilia.nickyjamxremix.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.torvilia.nickyjamxremix.extra.FROM_URI", downloadItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up views, restores state and chooses where the playlist comes from. While the manager
	 * is already loading, the playlist arrives later by broadcast; otherwise an expandable
	 * playlist is loaded through the manager and a fixed one is built from the resource arrays and
	 * shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AudioItem trackItem;
		setToolbarTitle(R.string.Audio350008_activity_title);

		final ViewStub podcastControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (podcastControlsStub != null)
		{
			podcastControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id rather than taking one from the
			// stub.
			podcastControlsStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = podcastControlsStub.inflate();
			if (inflatedView == null)
				podcastControlsStub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(recyclerViewResourceId);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1)
			themeStyle = AppTitles.getDefaultSourceId(this);

		boolean restoringFromBundle = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
			// A dialog that was showing or a lookup in progress both count as restoring; the load
			// below then passes a max age of 0.
			restoringFromBundle = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_ERROR_HTML);

			// Managed dialogs opened with showDialog are brought back by the framework after
			// recreation, so a restored pendingItem lets onPrepareDialog restart the lookup.
			trackItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
			pendingItem = trackItem;
			if (trackItem != null)
				restoringFromBundle = true;

			trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean(BUNDLE_KEY_PROGRESS_WHEN_ACTION_READY);
			refreshAvailable = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
		}

		autoplayPending = false;

		if (!Audio350008_PlaylistManager.isLoading(this))
		{
			// Expandability is decided from the track types and files arrays; an expandable
			// playlist also offers the refresh menu item.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio350008_track_types, R.array.Audio350008_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// Load the saved playlist; it may be one day old unless track info is being restored
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || restoringFromBundle)
					maxAgeMillis = 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Not expandable: Build playlist and populate list
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.playlistId = "Audio350008/playlist_822471_681005_350008";
				expander = expander.fromResources(this, R.array.Audio350008_track_files, R.array.Audio350008_track_titles,
						R.array.Audio350008_track_descriptions, R.array.Audio350008_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();

				expander.shuffleMode = shuffleMode;
				expander.repeatMode = repeatMode;
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// While the manager is busy, a fresh start computes the flags here, a recreation keeps
			// those from the Bundle, and an ongoing expansion restarts the spinner.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio350008_track_types, R.array.Audio350008_track_files);
				refreshAvailable = playlistExpandable;
			}
			if (Audio350008_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Applies the default tints before any toolbar swatch arrives; onToolbarSwatchReady
		// repeats this with the swatch's contrasting color.
		applyToolbarTheme(Color.WHITE);
	}

	/**
	 * Builds each managed dialog once. The progress dialog's cancel listener stops the running
	 * loader and removes the dialog; the info dialog keeps its inflated view in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both its OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{

						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}

					}
				};
				progress.setOnCancelListener(listener);
				dialog = progress;
				break;

			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				};

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, closeListener).setOnCancelListener(cancelListener).create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;

		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items by their flags, and
	 * replays a pending refresh spin once refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				updateRefreshItem();
		}
		else	// Otherwise, remove the refresh item
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Attach a newly-loaded ad to the layout
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished track info loader and drops the request and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

	}

	/**
	 * Handles options menu actions; a false result also passes the item to the base class, which
	 * happens for both shuffle entries, unknown ids, and repeat entries without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshList can restore it when
				// the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			case R.id.repeat_mode_all:
				result = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			break;

			case R.id.repeat_mode_off:
				result = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			break;

			case R.id.repeat_mode_single:
				result = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			break;

			case R.id.share:
				String nowListeningText = "";
				// Share prefers the service's now-playing text, skipping the no_track placeholder,
				// plus the remote location; without a service track it builds text from the
				// playlist's current item, and with nothing at all it shares the app title.
				if (audioService != null && audioService.hasTrack())
				{
					// First get the track title, if it exists
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowListeningText = getString(R.string.listening_to, trackTitle);
					// Add the file location if the item has one
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowListeningText.length() > 0)
							nowListeningText += " ";
						nowListeningText += currentItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
						nowListeningText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowListeningText.length() == 0)
					nowListeningText = getString(R.string.listening_to, AppTitles.getTitle(Audio350008.this, themeStyle));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningText);
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;

			default:
			result = false;
		}

		if (!result) {
			return super.onOptionsItemSelected(item);
		}

		return true;

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and player state are saved on every pause.
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fills a managed dialog just before it shows. For the info dialog each section (artist,
	 * album, year, stream status, description) shows heading, line and text when its field is
	 * non-empty and hides all three otherwise; for the progress dialog it starts the metadata
	 * loader for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled unless the dialog is marked as showing and onCreateDialog has
			// inflated its view.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}

				// Description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs on a later pass of the view's message
							// queue, after the new description text has been set.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (text != null)
						text.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			AudioItem track = this.pendingItem;
			if (track != null) {
				if (track.type.isLiveStream()) {
					// A live stream is queried again only when its location differs from
					// lastFailedUrl. Otherwise the dialog opens with empty ListenerStats.
					if (this.isNotLastFailedUrl(track.uri)) {
						this.pendingItem = track;
						ItemTrackChooserListener callback = new ItemTrackChooserListener(this, track);
						RemoteMetadataTask remoteLoader = new RemoteMetadataTask(callback);
						this.trackInfoTask = remoteLoader;
						remoteLoader.execute(new String[]{track.uri});
					} else {
						this.showTrackInfo(track, ListenerStats.empty());
					}
					return;
				}
				this.pendingItem = track;
				ItemTrackInfoListener listener = new ItemTrackInfoListener(this, track);
				// Asset tracks open a descriptor from the app's assets at folder/uri when a folder
				// is set: folder music and uri a.mp3 give music/a.mp3, while a null or empty
				// folder leaves the uri alone. The playlist's folder is used, or
				// Playlist.ASSET_FOLDER without a playlist.
				if (track.isAsset()) {
					AssetMetadataTask assetLoader = new AssetMetadataTask(listener);
					this.trackInfoTask = assetLoader;

					try {
						String path = track.uri;
						String folder = playlist != null ? playlist.folder : Playlist.ASSET_FOLDER;
						if (folder != null && !"".equals(folder)) {
							path = folder + "/" + path;
						}

						assetLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
					} catch (IOException e1) {
						// A missing asset still shows the dialog: the request is dropped and
						// ShowItemInfoTask runs on the handler with the item alone.
						e1.printStackTrace();
						this.trackInfoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new ShowItemInfoTask(this, track));
						}
					}
					return;
				}
				// Any other track has its metadata read from its location by StreamMetadataTask.
				StreamMetadataTask streamLoader = new StreamMetadataTask(listener);
				this.trackInfoTask = streamLoader;
				streamLoader.execute(new String[]{track.uri});
				return;
			}
			// Without a pending item, TrackInfoFailureTask is posted instead.
			if (handler != null) {
				handler.post(new TrackInfoFailureTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes; repeat falls
	 * back to the off entry for modes other than ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem selectedShuffle;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					selectedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_off);
				else
					selectedShuffle = shuffleMenu.findItem(R.id.shuffle_mode_on);
				if (selectedShuffle != null)
					selectedShuffle.setChecked(true);
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedRepeatID = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						selectedRepeatID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedRepeatID = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedRepeat = repeatMenu.findItem(selectedRepeatID);
				if (selectedRepeat != null)
					selectedRepeat.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request: a grant sets the sound for the stored index, a denial
	 * or an empty result array does nothing, and the pending record is cleared either way, also
	 * for codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only a manager-backed playlist is refreshed: an EXPANDED status starts a fresh expansion
		// and a SAVED status a load of a file up to one day old; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refreshAds();

			PlaylistStatus status = Audio350008_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);

		outState.putString(BUNDLE_KEY_LAST_ERROR_HTML, lastFailedUrl);
		outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		// The info dialog's live scroll offset is read only while it shows, so a previously saved
		// offset is not replaced by that of a hidden view.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_KEY_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, refreshAvailable);
		outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the audio service once, guarded by serviceBinding, binds the cache service, registers
	 * the four receivers, and refreshes the seek bar. Binding completes later through
	 * playerConnection, whose onServiceConnected calls updateSeekBar again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent bindIntent = new Intent("com.torvilia.nickyjamxremix.audio.action.START", null, this,
					AudioService.class);
			bindIntent.putExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register the audio receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED");
			filter.addAction("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED");
			filter.addAction("com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED");
			filter.addAction("com.torvilia.nickyjamxremix.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		// Register the ringtone receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.torvilia.nickyjamxremix.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// Register the cache receiver
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
		}

		// Register the playlist manager receiver
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Update the seek bar
		updateSeekBar();
	}

	/**
	 * Syncs the seek bar with the service. It is enabled only while the service holds this
	 * playlist; then its range is the track duration, position and both time labels come from the
	 * service with -1 shown as 0:00, the updater is scheduled while playing, and a user drag seeks
	 * the service.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is copied only when titleView is null, that is on first use or
					// after playTrackAt or onStop.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					final int pos = audioService.getCurrentPosition();
					String timeText;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int dur = audioService.getDuration();
					if (dur != -1)
						timeText = TimeFormatter.format(dur);
					else
						timeText = "0:00";
					setTotalTimeText(timeText);
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000L);

				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache pass,
	 * unbinds both services, unregisters the receivers, drops cached views and stops the spinner;
	 * onStart redoes the binding and registration.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio350008_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind from the audio service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unregister the receivers
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	/**
	 * A non-white swatch colors the controls bar; the contrasting color then sets the tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastingColor) {
		if (toolbarColor != Color.WHITE)
		{
			this.toolbarColor = toolbarColor;
			final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(this.toolbarColor);
		}
		applyToolbarTheme(contrastingColor);
	}

	@Override
	protected void onUserLeaveHint(){}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.torvilia.nickyjamxremix.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
	 * manager's, reapply the persisted modes, sync and hand it to the service, and redraw;
	 * NOT_LOADED starts an expansion; an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean handOverToService = true;
			if ("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Because && binds tighter than ||, handover is skipped when there is no service
				// or when the service holds a playlist from another source; a service with no
				// playlist gets this one.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist))
					handOverToService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio350008_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					// A loaded playlist is saved again right away; an expanded one is not saved
					// here, since expandPlaylist passed SAVE_AFTER_EXPANDING to the manager.
					savePlaylist();
					if (handOverToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}
			if ("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameSource(playlist))
					handOverToService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio350008_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (handOverToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpin();
				return;
			}
			if (!"com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusExtra = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS");
				if (statusExtra != null)
				{
					// The status extra is parsed as a PlaylistStatus name; only ERROR_EXPANDING
					// changes anything here.
					switch (PlaylistStatus.valueOf(statusExtra))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A download asked for with AUTOPLAY plays its track once it is in the cache; a status
			// change redraws the rows.
			if ("com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				if (intent.getBooleanExtra("com.torvilia.nickyjamxremix.extra.AUTOPLAY", false) && playlist != null)
				{
					// indexOfUri gives -1 when the finished download is not in this playlist, and
					// then nothing plays.
					int index = playlist.indexOfUri(intent.getStringExtra("com.torvilia.nickyjamxremix.extra.FROM_URI"));
					if (index != -1)
						playTrackAt(index);
				}
			}
			else if ("com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts into the controls, ignoring every one unless the
	 * service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
			if ("com.torvilia.nickyjamxremix.broadcast.STATE_CHANGED".equals(action))
			{
				String stateExtra = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.STATE");
				intent.getIntExtra("com.torvilia.nickyjamxremix.extra.PLAYER_TYPE", 0);
				// Preparing shows the pause button and resets the position, Stopped resets the bar
				// and blanks a real title, Playing restarts the seek updates, and Paused starts
				// the blink; every state change then redraws the rows.
				switch (AudioService.PlaybackState.valueOf(stateExtra))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			if ("com.torvilia.nickyjamxremix.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.torvilia.nickyjamxremix.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.torvilia.nickyjamxremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text is blanked while playback is stopped
				// and the current title is not no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
				return;
			}
			// An ERROR broadcast shows its message as the title; TRACK_CHANGED passes through
			// without effect.
			if (!"com.torvilia.nickyjamxremix.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torvilia.nickyjamxremix.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

}
