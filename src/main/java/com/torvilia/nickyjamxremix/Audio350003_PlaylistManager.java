/*
 * Runs as a background service that handles queued load, expand and save requests for one shared
 * playlist, one intent at a time, and reports each outcome as a broadcast. Load reads a stored
 * playlist through PlaylistStorage and accepts it only if it is younger than a maximum age. Expand
 * rebuilds the current playlist through PlaylistBuilder with tracks taken from four string-array
 * resources, and may then save it. Save writes the current playlist to a named file. The result is
 * kept in a static field that other classes in the package read, and each step's status is kept
 * both in a field and in shared preferences so other components can poll it. Cancel requests skip
 * the queue in onStartCommand and flag the running storage or builder.
 */
package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.torvilia.nickyjamxremix.Playlist.PlaylistBuilder;
import com.torvilia.nickyjamxremix.Playlist.PlaylistStorage;
import com.torvilia.nickyjamxremix.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio350003_PlaylistManager extends IntentService
{

	/**
	 * Intent actions accepted by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand
	 * instead.
	 */
	public static final String ACTION_LOAD = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.action.CANCEL";

	/**
	 * All broadcasts are sent with CATEGORY_DEFAULT; ERROR carries the STATUS extra naming the
	 * failed or cancelled state.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file that holds the last status under KEY_STATUS as an enum constant name.
	 */
	public static final String SHARED_PREFS = "com.torvilia.nickyjamxremix.Audio350003.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Extra keys shared by incoming requests and outgoing broadcasts.
	 */
	public static final String FILENAME = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String MAX_AGE_MILLISECS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String FILES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String STATUS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS";
	public static final String TRACK_TYPES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives each service instance; successful loads and expansions set it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * IntentService worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistStorage storage;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio350003_PlaylistManager()
	{
		super("Audio350003_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus call from any instance, and
	 * returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			retval = PlaylistStatus
					.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio350003_PlaylistManager.currentPlaylist = playlist;
	}

	private void broadcastError(String pathname, String playlistId)
	{
		// broadcast an error together with the current status
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(STATUS, status.name());
		// A null name or id is left out of the broadcast.
		if (pathname != null)
			errorIntent.putExtra(FILENAME, pathname);
		if (playlistId != null)
			errorIntent.putExtra(PLAYLIST_ID, playlistId);
		sendBroadcast(errorIntent);
	}

	/**
	 * Opens the file and reads it only when its age is within maxagemillis. Otherwise it returns
	 * null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING. A cancelled open
	 * returns null without changing status. The storage is kept in the field so a cancel can reach
	 * it.
	 */
	private Playlist loadPlaylist(String pathname, long maxagemillis)
	{
		Playlist playlist = null;
		storage = new PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before open, so time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				storage.open(this, pathname);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long playlistage = now - storage.lastModified;
					// A maximum of zero or less accepts any age. With the default of 86,400,000
					// ms, a file modified two hours ago has an age of 7,200,000 and is read. A
					// file modified in the future has a negative age and counts as STALE.
					if (maxagemillis <= 0 || (playlistage >= 0 && playlistage <= maxagemillis))
					{
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Skipped while SAVING, so a write under way is not cut short when the service stops.
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isPending() || storage.isRunning()))
		{
			// the storage is still busy and no save is under way,
			// so cancel the storage operation
			storage.state = StorageState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning()))
		{
			// stop an expansion that is still in progress
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String pathname = intent.getStringExtra(FILENAME);
			// The default maximum age is one day.
			long maxagemillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A missing or empty name fails at once without touching storage.
			if (pathname == null || "".equals(pathname))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(pathname, null);
				return;
			}

			// get the requested playlist and see if it exists
			Playlist playlist = loadPlaylist(pathname, maxagemillis);

			// Cancellation wins over any result: a loaded playlist is dropped and the error
			// broadcast carries CANCELLED_LOADING.
			if (cancelled
					|| (storage != null && storage.isCancelled())
					|| (builder != null && builder.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(pathname, null);
				return;
			}

			if (playlist == null)
			{
				// broadcast that playlist could not be loaded
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra(STATUS, status.name());
				notLoadedIntent.putExtra(FILENAME, pathname);
				sendBroadcast(notLoadedIntent);

				return;
			}

			if (playlist != null)
			{
				// broadcast that playlist was loaded
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Published before broadcasting so receivers can read it through
				// getCurrentPlaylist. The status stays FRESH, as set by loadPlaylist.
				currentPlaylist = playlist;
				loadIntent.putExtra(FILENAME, pathname);
				sendBroadcast(loadIntent);
			}
		} else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist that is already loaded; without one it fails with
			// ERROR_EXPANDING and no id.
			Playlist playlist = currentPlaylist;
			String playlistID = null;
			if (playlist != null)
				playlistID = playlist.id;
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each id names a string array, and the four arrays go to addTracks side by side, so
			// callers supply all four.
			int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

			// save the expanded playlist if asked to and a filename was sent
			String filename = intent.getStringExtra(FILENAME);
			boolean saveAfter = false;
			// A null filename still reads the save flag. savePlaylist then rejects it and
			// broadcasts ERROR_SAVING after the expansion broadcast.
			if (!"".equals(filename))
			{
				saveAfter = intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			} else if (playlist != null)
			{
				// start building the playlist
				Resources resources = getResources();
				if (resources != null)
				{
					// Keeps the original id and name and copies the remaining metadata, so only
					// the track list differs from the loaded playlist.
					builder = new PlaylistBuilder(playlist.id, playlist.name);
					if (builder != null)
					{

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						builder.description = playlist.description;
						builder.coverImage = playlist.coverImage;
						builder.category = playlist.category;
						builder.author = playlist.author;

						playlist = builder.addTracks(files, titles, descriptions, trackTypes)
								.build();
					} else
						playlist = null;
				} else
					playlist = null;
			}
			// A cancel that arrives during addTracks or build is detected here, after build
			// returns.
			if (builder != null && builder.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (playlist != null)
			{
				// expanded playlist OK
				setStatus(PlaylistStatus.EXPANDED);

				// broadcast that playlist was expanded
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
				sendBroadcast(expandedIntent);

				// The save runs in this same worker call, so EXPANDED is followed by SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfter)
				{
					// save the playlist to storage
					savePlaylist(playlist, filename);
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
		} else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds; a null playlist or filename yields
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
		} else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here on the main thread, because onHandleIntent would only see it
		// after the running request finishes.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (storage != null)
			{
				// cancel any running storage operation
				storage.state = StorageState.CANCELLED;
			}
			if (builder != null)
			{
				// cancel the expansion of the playlist
				builder.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes the playlist through a new PlaylistStorage held in the field. It broadcasts SAVED
	 * with the filename on success, or ERROR with ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// save playlist to storage
		storage = new PlaylistStorage(playlist);
		if (storage != null)
		{
			try
			{
				storage.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(FILENAME, filename);
				sendBroadcast(saveIntent);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	/**
	 * Updates both the field and the preferences copy. commit writes synchronously, so a getStatus
	 * call made after the following broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

}
