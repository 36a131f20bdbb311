/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * into the shared static playlist if the file is fresh enough. EXPAND rebuilds that playlist from
 * four string-array resources and may then save it, and SAVE writes the current playlist to a
 * file. Each phase goes through updateStatus into both the status field and private shared
 * preferences, where other components poll it with readStatus, isLoading, isExpanding and
 * isSaving. Results leave as broadcasts, while CANCEL is caught on the main thread in
 * onStartCommand, setting volatile flags the worker checks between steps.
 */
package com.torvilia.nickyjamxremix;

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
 * Loads, expands and saves the current playlist in the background.
 */
public class Audio350017_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and thread: LOAD and EXPAND replace it, and SAVE writes whatever it
     * holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it in onHandleIntent while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Storage of the load or save in progress, kept so onStartCommand and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later intent handled by this
     * instance sees it.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
	currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh. Stale, missing, unreadable or cancelled files give null, and status records which
     * case occurred.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

	Playlist tempPlaylist = null;
	playlistFile = new Playlist.PlaylistStorage();

	if (playlistFile != null) {

	    try {
		// The time is taken before open, so the file's age is measured from the moment the load
		// began.
		long now = System.currentTimeMillis();
		playlistFile.open(this, fileName);

		// If the storage was cancelled without failing, neither branch runs: status stays as the
		// caller left it and null is returned.
		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		    // Check for staleness
		    long fileAge = now - playlistFile.lastModified;
		    // A non-positive maxAgeMillis turns the check off. With the one-day default of
		    // 86,400,000 ms, a file modified 90,000,000 ms ago is STALE, and so is one whose
		    // timestamp lies in the future.
		    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
			updateStatus(PlaylistStatus.STALE);
		    }
		    else {
			// Not stale so read into memory
			tempPlaylist = playlistFile.read(this);
			updateStatus(PlaylistStatus.FRESH);
		    }
		}
		else if (playlistFile.hasFailed()) {
		    updateStatus(PlaylistStatus.ERROR_LOADING);
		}

	    }
	    catch (FileNotFoundException e) {
		updateStatus(PlaylistStatus.NOT_FOUND);
	    }
	    catch (IOException e) {
		e.printStackTrace();
		updateStatus(PlaylistStatus.ERROR_LOADING);
		tempPlaylist = null;
	    }

	}

	return tempPlaylist;
    }

    /**
     * Returns UNKNOWN when updateStatus has never stored a value; valueOf throws if the stored
     * string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper appContext) {
	PlaylistStatus s = PlaylistStatus.UNKNOWN;
	SharedPreferences playlistPrefs = appContext.getSharedPreferences("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager", Context.MODE_PRIVATE);
	if (playlistPrefs != null) {
	    if (playlistPrefs.contains("STATUS"))
		s = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	return s;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all reach the ERROR_SAVING path
     * below; only a successful write returns early after broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist p, String fileName) {
	if ((p != null) && (fileName != null) && (!"".equals(fileName))) {

	    updateStatus(PlaylistStatus.SAVING);
	    playlistFile = new Playlist.PlaylistStorage(p);
	    if (playlistFile == null) return;

	    try {
		playlistFile.write(this, fileName);
		updateStatus(PlaylistStatus.SAVED);

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);

		return;
	    }
	    catch (IOException e) {
		e.printStackTrace();
	    }

	}

	updateStatus(PlaylistStatus.ERROR_SAVING);
	broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so the new status is persisted before this returns and before
     * any broadcast that follows it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
	status = newStatus;

	SharedPreferences playlistPrefs = getSharedPreferences("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager", Context.MODE_PRIVATE);
	if (playlistPrefs != null) {
	    SharedPreferences.Editor ed = playlistPrefs.edit();
	    if (ed != null) {
		ed.putString("STATUS", newStatus.name());
		ed.commit();
	    }
	}
    }

    private void broadcastError(String fileName, String playlistId) {
	Intent broadcastIntent = new Intent();
	broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.ERROR");
	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

	// The status extra is always sent; the file name and playlist id are added only when non-null.
	broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());

	if (fileName != null) {
	    broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", fileName);
	}
	if (playlistId != null) {
	    broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	}

	sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper appContext) {
	return PlaylistStatus.EXPANDING == readStatus(appContext);
    }

    static boolean isLoading(ContextWrapper appContext) {
	PlaylistStatus s = readStatus(appContext);
	// EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	// expansion.
	return (PlaylistStatus.LOADING == s) || (PlaylistStatus.EXPANDING == s);
    }

    static boolean isSaving(ContextWrapper appContext) {
	PlaylistStatus s = readStatus(appContext);
	return (PlaylistStatus.SAVING == s) || (PlaylistStatus.EXPANDING == s);
    }

    public Audio350017_PlaylistManager() {
	super("Audio350017_PlaylistManager");
    }

    @Override
    public void onCreate() {
	super.onCreate();
    }

    @Override
    public void onDestroy() {

	// Storage is left alone while SAVING, so a write in progress is not marked cancelled when the
	// service is destroyed.
	if (status != PlaylistStatus.SAVING) {
	    if (playlistFile != null) {
		if (playlistFile.isRunning() || playlistFile.isPending())
		    playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
	    }
	}
	if (playlistExpander != null) {
	    if (playlistExpander.isRunning() || playlistExpander.isPending())
		playlistExpander.cancel();
	}

	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
	if (intent != null) {
	    final String action = intent.getAction();
	    if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.LOAD".equals(action)) {

		updateStatus(PlaylistStatus.LOADING);
		final String fileName = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
		// default maximum age is one day
		final long maxAgeMillis = intent.getLongExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		if ((fileName != null) && (!"".equals(fileName))) {

		    final Playlist loaded = loadPlaylist(fileName, maxAgeMillis);

		    // Cancellation wins over the result: any of the three flags gives CANCELLED_LOADING
		    // even if the file was read successfully.
		    if ((cancelled) || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			updateStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
		    }
		    else if (loaded != null) {

			if (loaded != null) {
			    Audio350017_PlaylistManager.setCurrentPlaylist(loaded);

			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", fileName);
			    sendBroadcast(broadcastIntent);
			}
		    }
		    else {
			// Here loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
			// travels in the extra.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(broadcastIntent);
		    }

		}
		else {
		    // A missing or empty file name never reaches loadPlaylist.
		    updateStatus(PlaylistStatus.ERROR_LOADING);
		    broadcastError(fileName, null);
		}
		return;
	    }

	    if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.EXPAND".equals(action)) {
		updateStatus(PlaylistStatus.EXPANDING);
		final Playlist unexpanded = getCurrentPlaylist();
		if (unexpanded != null) {
		    final String unexpandedId = unexpanded.id;
		    // An absent extra yields 0, which getStringArray below rejects with
		    // Resources.NotFoundException.
		    final int filesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID", 0);
		    final int titlesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID", 0);
		    final int descriptionsResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    final int trackTypesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    final String fileName = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
		    // A null file name passes the empty-string test; if the flag is set, savePlaylist then
		    // ends in ERROR_SAVING.
		    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

		    Playlist expanded = null;
		    // Checked before any resources are read, so a CANCEL that arrived earlier skips the
		    // build entirely.
		    if (cancelled) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpanded.id);
			return;
		    }
		    else if (unexpanded != null) {

			final Resources resources = getResources();
			if (resources != null) {
			    playlistExpander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
			    if (playlistExpander != null) {

				final String[] fileArray = resources.getStringArray(filesResId);
				final String[] titleArray = resources.getStringArray(titlesResId);
				final String[] descriptionArray = resources.getStringArray(descriptionsResId);
				final String[] trackTypeArray = resources.getStringArray(trackTypesResId);

				// The builder constructor takes only id and name, so the remaining metadata is
				// copied across before build().
				playlistExpander.coverImage = unexpanded.coverImage;
				playlistExpander.description = unexpanded.description;
				playlistExpander.category = unexpanded.category;
				playlistExpander.author = unexpanded.author;
				expanded = playlistExpander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
			    }
			}

		    }

		    // Builder cancellation is checked before the result, so a cancelled build reports
		    // CANCELLED_EXPANDING even if build() returned a playlist.
		    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, unexpandedId);
		    }
		    else if (expanded != null) {
			updateStatus(PlaylistStatus.EXPANDED);

			if (expanded != null) {
			    Audio350017_PlaylistManager.setCurrentPlaylist(expanded);

			    Intent broadcastIntent = new Intent();
			    broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
			    sendBroadcast(broadcastIntent);
			}

			// Saving comes after the EXPANDED broadcast, so listeners learn of the expansion
			// before SAVING and then SAVED or ERROR_SAVING.
			if (saveAfterExpanding) savePlaylist(expanded, fileName);
		    }
		    else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, unexpandedId);
		    }
		}
		else {
		    // With no current playlist there is no id to report, so the error broadcast carries
		    // only the status.
		    updateStatus(PlaylistStatus.ERROR_EXPANDING);
		    broadcastError(null, null);
		}
		return;
	    }

	    if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.SAVE".equals(action)) {
		// savePlaylist sets SAVING again, but only after its checks; setting it here records
		// SAVING even when those checks fail.
		updateStatus(PlaylistStatus.SAVING);
		final String fileName = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
		savePlaylist(Audio350017_PlaylistManager.getCurrentPlaylist(), fileName);
		return;
	    }

	    // Cancelling is handled in onStartCommand
	    if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.CANCEL".equals(action)) {
		return;
	    }
	}

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	if (intent != null) {
	    final String action = intent.getAction();
	    // This runs on the main thread before the intent is queued, so it can reach storage and
	    // builder work already running on the worker. The intent is still passed to super, and
	    // onHandleIntent later returns without doing anything.
	    if ("com.torvilia.nickyjamxremix.Audio350017.PlaylistManager.action.CANCEL".equals(action)) {
		cancelled = true;
		if (playlistFile != null) playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		if (playlistExpander != null) playlistExpander.cancel();
		stopSelf();
	    }
	}

	return super.onStartCommand(intent, flags, startId);
    }

}
