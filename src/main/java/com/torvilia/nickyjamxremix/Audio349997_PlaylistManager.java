/*
 * A background service that loads, expands, saves and cancels one shared playlist. Requests arrive
 * as intents that onHandleIntent processes one at a time on a worker thread. Cancel intents are
 * also seen first in onStartCommand on the main thread, so they can reach a running storage or
 * builder. Each status change is written to a volatile field and to SharedPreferences, so the
 * static helpers can read it from other components. Every outcome is broadcast with the status
 * name, file name or playlist id. The resulting playlist sits in a static field that getPlaylist
 * returns, and it is set before the matching broadcast goes out.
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

public class Audio349997_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_ERROR = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.torvilia.nickyjamxremix.Audio349997.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static, so it is shared beyond any one service instance; the worker thread and
     * setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last value passed to setStatus; broadcasts read this field rather than the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy touch storage and builder on the main thread
     * while the worker thread uses them.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Only ever set to true in this class, so later LOAD and EXPAND requests handled by this
     * instance also end as cancelled.
     */
    private volatile boolean cancelled;

    public Audio349997_PlaylistManager() {
        super("Audio349997_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to a running
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been saved; Enum.valueOf throws if the stored string
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * commit writes synchronously, so the new value is on disk before the worker thread goes on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(PREF_STATUS, status.name());
                e.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the storage is not marked cancelled, so an in-progress write is left
        // alone; a builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onHandleIntent runs intents one after another and would reach a
            // cancel only after the current job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action) == true) {
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);// 24 hours by default.
                // A missing or empty filename fails at once with ERROR_LOADING, and no storage is
                // opened.
                if (filename == null || "".equals(filename) == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    result = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result that was read. The builder checked here
                    // may be left over from an earlier expand on this instance.
                    if (cancelled == true || (storage != null && storage.isCancelled() == true) || (builder != null && builder.isCancelled() == true)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;// Stored before the broadcast is sent.
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action) == true) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // Expansion works on the playlist already loaded; with none, it fails with
                // ERROR_EXPANDING and an error broadcast with no ids.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING with no file name.
                    final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder goes into the field before building so that a cancel
                            // intent arriving meanwhile can call cancel on it.
                            builder = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (builder != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder b = builder;
                                b.description = source.description;
                                b.author = source.author;
                                b.coverImage = source.coverImage;
                                b.category = source.category;
                                result = b.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled builder overrides any result. Otherwise a null result, for
                    // example when getResources returned null, counts as an expansion error.
                    if (builder == null || builder.isCancelled() == false) {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (result != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = result;// Stored before the broadcast is sent.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs on the same worker thread after the broadcast. It
                            // replaces EXPANDED with SAVING, and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding == true)
                                savePlaylist(result, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action) == true) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action) == true) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Lets other components set the playlist that EXPAND and SAVE then work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file opens and is young enough. Otherwise it returns null
     * and sets STALE, NOT_FOUND or ERROR_LOADING. If the storage was cancelled without failing,
     * the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null)
            try {
                // The age is measured against the time taken just before opening.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                if (storage.isCancelled() == false && storage.hasFailed() == false) {
                    final long age = now - storage.lastModified;
                    // A maxAgeMillis of 0 or less turns off the freshness check, and a negative
                    // age counts as stale. For example, with a one-day limit a file 25 hours old
                    // is STALE and is not read.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty
     * filename, or an IOException from write all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && "".equals(filename) == false) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage != null)
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } else
                return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reports the current status field, so callers set the status before calling; the filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }
}
