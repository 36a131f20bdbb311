/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in the volatile status
 * field and in shared preferences, so other components can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. Results go out as broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying status, filename or playlist id extras. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call has to come first. A CANCEL intent is acted on in onStartCommand, not in
 * the queue.
 */
package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio350020_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value passed to saveStatus; broadcastError and the not-loaded broadcast
     * copy it into the STATUS extra, so saveStatus has to run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a CANCEL in onStartCommand; checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist is shared by every instance of the service and its callers in the
     * process.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Opens the file, stops on failure or cancel, rejects it if too old, and only then reads it;
     * every null return has set a status except a cancel, which the caller turns into
     * CANCELLED_LOADING. Example: with the default max age of 86,400,000 ms and a file modified
     * two days ago, age is 172,800,000, so STALE and null.
     */
    private Playlist loadPlaylist(String path, long maxAgeInMilliseconds) {
        playlistLoader = new Playlist.PlaylistStorage();
        if (playlistLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of this load.
                long now = System.currentTimeMillis();
                playlistLoader.open(this, path);

                if (playlistLoader.hasFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return null;
                }

                long ageInMilliseconds = now - playlistLoader.lastModified;
                // A max age of zero or less turns the check off; with it on, a modification time
                // in the future (negative age) also counts as stale.
                if (maxAgeInMilliseconds > 0 && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeInMilliseconds)) {
                    saveStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is saved only after read returns; if read throws, the IOException clause
                // sets ERROR_LOADING instead.
                Playlist playlist = playlistLoader.read(this);
                saveStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the same preferences file and key that saveStatus writes and returns UNKNOWN when
     * nothing was stored yet; valueOf throws IllegalArgumentException if the stored text is not an
     * enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty path is reported as ERROR_SAVING with an error broadcast;
     * otherwise the status goes SAVING, then SAVED and a PLAYLIST_SAVED broadcast with the
     * filename, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field for the write, which is why onDestroy skips
            // cancelling it while the status is SAVING.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, path);
                    saveStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", path);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(path, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling readStatus sees it.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Using Shared Preferences to make the state of the playlist loader persistent.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Null filename or playlistId extras are left out; the STATUS extra always carries the current
     * status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report true for the
     * whole expand job.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public Audio350020_PlaylistManager() {
        // The name is handed to IntentService for its worker thread.
        super("Audio350020_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order; actions not matched
        // below are ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.action.LOAD".equals(action)) {
                saveStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                final long maxAgeInMilliseconds = intent.getLongExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (path == null || "".equals(path)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(path, maxAgeInMilliseconds);
                    // Cancellation wins over the load result: the CANCEL flag, a cancelled loader,
                    // or an expander left cancelled by an earlier job all lead to
                    // CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                        return;
                    }

                    // The STATUS extra carries whatever loadPlaylist last set: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", path);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver can fetch it
                            // through getCurrentPlaylist.
                            setCurrentPlaylist(loadedPlaylist);

                            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.action.EXPAND".equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Local copy, so a setCurrentPlaylist during the job does not change which
                // playlist is expanded.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlistToExpand.id;
                    // Callers must pass all four array ids; each defaults to 0 and is handed to
                    // getStringArray unchecked.
                    final int filesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String pathToSaveAfterExpanding = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                    // Needs the flag set and a non-empty path; a missing path still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(pathToSaveAfterExpanding) &&
                                    intent.getBooleanExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name from the current playlist, the lines
                            // below copy its other metadata, and addTracks adds the tracks from
                            // the four resource arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.coverImage = playlistToExpand.coverImage;
                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that happened during addTracks or build, after the earlier
                    // flag check.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Null here also covers a null Resources, where nothing was built.
                    if (expandedPlaylist == null) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        saveStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist with the expanded one before receivers
                            // are notified.
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see the expansion first;
                        // the status then goes on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, pathToSaveAfterExpanding);
                        }
                    }
                }
            }
            else if ("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.action.SAVE".equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                saveStatus(PlaylistStatus.SAVING);

                final String path = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio350020_PlaylistManager.getCurrentPlaylist(), path);
            }
            else if ("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing. Refer to onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is in progress, so
        // an unfinished write is not flagged as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.torvilia.nickyjamxremix.Audio350020.PlaylistManager.action.CANCEL".equals(action)) {
                // Marks the loader and expander cancelled right away; the worker reads these marks
                // at its next check.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel for any job
                // still running or pending.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
