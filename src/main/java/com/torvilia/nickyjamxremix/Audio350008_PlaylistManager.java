package com.torvilia.nickyjamxremix;

import static com.torvilia.nickyjamxremix.Audio350008_PlaylistManager.Audio350008_PlaylistConsts.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that handles the loading, saving and expansion of playlists in a background thread.
 */
public class Audio350008_PlaylistManager extends IntentService {


	/**
	 * Library of PlaylistManager-related constants. 
	 */
	public static class Audio350008_PlaylistConsts {
		/*
		 * Service actions.
		 */
		/** The action requesting LOAD mode. */
		public static final String LOAD_ACTION = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.LOAD";
		/** The action requesting SAVE mode. */
		public static final String SAVE_ACTION = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.SAVE";
		/** The action requesting EXPAND mode. */
		public static final String EXPAND_ACTION = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.EXPAND";
		/** The action requesting CANCEL mode. */
		public static final String CANCEL_ACTION = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.action.CANCEL";
		/*
		 * Intent Extra keys.
		 */
		/** The name of the extra which supplies the playlist's descriptions resource ID. */
		public static final String DESCRIPTIONS_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		/** The name of the extra which supplies the playlist's track files resource ID. */
		public static final String FILES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID";
		/** The name of the extra which supplies the name of the playlist file. */
		public static final String FILENAME = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME";
		/** The name of the extra which supplies the status value. */
		public static final String STATUS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS";
		/** The name of the extra which supplies the id of the current playlist. */
		public static final String PLAYLIST_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID";
		/** The name of the extra which supplies the maximum age in milliseconds a loaded playlist can be before the load fails (Default == 86400000 [a day]). */
		public static final String MAX_AGE_MILLISECS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
		/** The name of the extra which supplies the playlist's track types resource ID. */
		public static final String TRACK_TYPES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		/** The name of the extra which supplies the Boolean of whether to save a playlist after expanding it. */
		public static final String SAVE_AFTER_EXPANSION = "com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		/** The name of the extra which supplies the playlist's titles resource ID. */
		public static final String TITLES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID";
		/*
		 * Broadcast actions.
		 */
		/** Broadcast action when an operation fails or is cancelled. */
		public static final String ERROR = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.ERROR";
		/** Broadcast action when a playlist is expanded. */
		public static final String PLAYLIST_EXPANDED = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		/** Broadcast action when a playlist is loaded. */
		public static final String PLAYLIST_LOADED = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_LOADED";
		/** Broadcast action when a playlist cannot be loaded. */
		public static final String PLAYLIST_NOT_LOADED = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		/** Broadcast action when a playlist is saved. */
		public static final String PLAYLIST_SAVED = "com.torvilia.nickyjamxremix.Audio350008.PlaylistManager.broadcast.PLAYLIST_SAVED";
		/**
		 * Private constructor: the class only holds constants, which the service imports
		 * statically.
		 */
		private Audio350008_PlaylistConsts() {}
	}

	/** The current playlist. Loaded from storage or the currently-playing playlist. */
	private static Playlist currentPlaylist;

	/** The current state of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Set when the service has been cancelled via {@link Audio350008_PlaylistConsts#CANCEL_ACTION}. */
	private volatile boolean cancelled;

	/** The file helper currently loading or saving a playlist. */
	private volatile Playlist.PlaylistStorage storage;

	/** A persistent reference to the PlaylistBuilder helper. */
	private volatile Playlist.PlaylistBuilder expander;

	/** An IntentService constructor. */
	public Audio350008_PlaylistManager() { super("Audio350008_PlaylistManager"); }

	/**
	 * Accessor for the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }

	/**
	 * Mutator for the current playlist.
	 * @param value The playlist to use.
	 */
	static void setPlaylist(Playlist value) { currentPlaylist = value;	}

	/** Get the current status of the service. */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when nothing has been stored yet, e.g. before the service has run
		// once.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name must match the one in saveStatus(), or this never sees the
		// stored status.
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Return true if the PlaylistManager is in the process of expanding the current playlist. */
	static boolean isExpanding(ContextWrapper wrapper) { return getStatus(wrapper) == PlaylistStatus.EXPANDING; }

	/** Return true if the PlaylistManager is in the process of loading a playlist. */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = getStatus(wrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Return true if the PlaylistManager is in the process of saving the current playlist. */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus currentStatus = getStatus(wrapper);
		// EXPANDING also counts as saving, because an expansion may end in a save.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/** Create the Service. */
	@Override public void onCreate() { super.onCreate(); }

	/** Destroy the Service. */
	@Override public void onDestroy() {
		// If we're not saving, and we have a storage and it's busy, then abort it.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) { storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED; } 
		// If we have an expander and it's busy, then abort it.
		if (expander != null && (expander.isRunning() || expander.isPending())) { expander.cancel(); }
		// The file helper and expander are flagged before the superclass tears the service down.
		super.onDestroy();
	}

	/** Handle a LOAD, SAVE or EXPAND action. */
	@Override protected void onHandleIntent(final Intent intent) {
		// This runs on the IntentService worker thread, one intent at a time. CANCEL is acted on
		// in onStartCommand(), which is why the flags it sets are volatile.
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				saveStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// One day by default. Zero or a negative value turns the age check off.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename fails before any file is opened. A null filename is
				// left out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, so a playlist read during a
				// cancel is dropped and currentPlaylist keeps its old value.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					saveStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load, and before the
						// broadcast is sent.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME, filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS carries the reason loadPlaylist() left behind, such as STALE,
					// NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(STATUS, status.name());
					notLoadedIntent.putExtra(FILENAME, filename);
					sendBroadcast(notLoadedIntent);
				}
			} else if (SAVE_ACTION.equals(action)) {
				saveStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// This saves whatever currentPlaylist holds. A null playlist or an empty filename
				// is reported by savePlaylist() as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (EXPAND_ACTION.equals(action)) {
				saveStatus(PlaylistStatus.EXPANDING);
				// Get a temporary playlist reference and extract the necessary data. 
				final Playlist playlist = currentPlaylist;
				String id = null;
				String filename = null;
				boolean save = false;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// Use the temporary reference for most operations.
					id = playlist.id;
					// Each resource ID defaults to 0. The expansion needs all four, because
					// getStringArray() throws Resources.NotFoundException for ID 0.
					final int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int typesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(FILENAME);
		    		// A null filename passes this test. savePlaylist() then rejects it with
		    		// ERROR_SAVING.
		    		save = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANSION, false);
		    		if (cancelled) {
		    			saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Expand the playlist from the resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(typesId);
								// Playlist metadata is copied onto the expander before build(), so
								// the expanded playlist keeps it.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.coverImage = playlist.coverImage;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expansion returns without setting EXPANDED and without replacing
					// currentPlaylist.
					if (expander != null && expander.isCancelled()) {
		    			saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, id);
		    			return;
					}
				}
				if (expandedPlaylist != null) {
					saveStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						// Broadcast that the playlist has been expanded.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before receivers are told
						// its id.
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(expandedIntent);
					}
		    		if (save) { // Save the current playlist for future use.
		    			// The save runs after the EXPANDED broadcast, so the status then moves on
		    			// to SAVED or ERROR_SAVING.
		    			savePlaylist(expandedPlaylist, filename); 
		    		}
				} else {
					saveStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (CANCEL_ACTION.equals(action)) {
				// Do nothing; this action is handled by onStartCommand().
			}
		}
	}

	/**
	 * Load a previously-saved Playlist instance from a file.
	 * @param filename The filename to load from.
	 * @param maxAge The maximum allowed age in milliseconds. If zero or lower, the playlist's age will not be checked.
	 * @return The playlist or null, if the load failed.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistStorage();
		if (storage != null) {
			try {
				// The time is taken before open(), so the time spent opening is not added to the
				// age.
				final long now = System.currentTimeMillis();
				storage.open(this, filename);
				// If the helper was cancelled or failed while opening, null is returned; a failure
				// is ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					final long playlistAge = now - storage.lastModified;
		    		// A negative age, meaning a timestamp in the future, also counts as stale. For
		    		// example, with maxAge 86400000 a file written 25 hours ago has age 90000000
		    		// and is rejected.
		    		if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
		    			// The playlist is too old.
		    			saveStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
					playlist = storage.read(this);
					saveStatus(PlaylistStatus.FRESH);
				} else if (storage.hasFailed()) {
					saveStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				saveStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist; 
	}

	/**
	 * Handle an intent.
	 * This method watches for "cancel" actions, aborts any running load, save or expansion and stops the service.
	 * @param intent Intent to be parsed.
	 * @param flags Flags specific to this intent.
	 * @param startId Identifier for this specific request.
	 * @return The superclass's return value.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued. The flags set here therefore
		// reach a request that is already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio350008_PlaylistConsts.CANCEL_ACTION.equals(action)) {
				// Try to stop internal activity.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service. IntentService then quits its
				// worker looper, so queued intents are dropped.
				stopSelf();
			}
		}
        // The CANCEL intent is still queued by the superclass, and onHandleIntent() ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Save a Playlist instance to storage.
	 * @param playlist The playlist to save.
	 * @param filename Name of the file to write to.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    		return;
    	}
    	// SAVING is set before the helper is created, so onDestroy() leaves the write running.
    	saveStatus(PlaylistStatus.SAVING);
		// The helper is kept in the field so onDestroy() and CANCEL can reach it.
		storage = new Playlist.PlaylistStorage(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.write(this, filename);
			saveStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio350008_PlaylistConsts.FILENAME, filename);
	    	sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Set and store the current status of the service. */
	private void saveStatus(final PlaylistStatus newStatus) {
		// The field is updated first, because broadcastError() reads it for the STATUS extra.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.torvilia.nickyjamxremix.Audio350008.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so getStatus() from another component sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/** Broadcast an error intent carrying the current status. */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call saveStatus() before this, or the broadcast reports the previous
		// status.
		intent.putExtra(STATUS, status.name());
		if (filename != null) intent.putExtra(FILENAME, filename);
		if (playlistId != null) intent.putExtra(PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

}
