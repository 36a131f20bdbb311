/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time. LOAD reads a stored playlist if it is fresh enough, EXPAND rebuilds the current playlist
 * from string-array resources and may then save it, and SAVE writes the current playlist to a
 * file. The result of LOAD or EXPAND is kept in a static field that later intents and other
 * components read. Each step is persisted as a status in shared preferences and outcomes go out as
 * broadcasts; CANCEL is acted on in onStartCommand so it can interrupt work already running.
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

public class Audio350000_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance: LOAD and EXPAND replace it, while EXPAND and
     * SAVE read it, so they have nothing to work on until a LOAD or setCurrentPlaylist has set it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it in loadPlaylist and savePlaylist while
     * onStartCommand and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistStorage loader;
    /**
     * Set only by EXPAND, and read from the main thread by CANCEL and onDestroy to stop a running
     * build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Copy of the last status given to setStatus; broadcasts report its name and onDestroy checks
     * it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this class, so once set every later LOAD or EXPAND
     * handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled and is fresh; every other
     * path returns null after setting NOT_FOUND, ERROR_LOADING or STALE, except a cancel without
     * an open failure, which leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistStorage();
        if (this.loader != null) {
            try {
                // Taken before open, so the age is measured from when loading began rather than
                // after the open finishes.
                final long now = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return result;
                }
                // For example, with the default one-day limit of 86,400,000 ms a file last
                // modified 25 hours earlier has an age of 90,000,000 ms and is marked STALE
                // without being read; a negative age, from a timestamp later than now, is also
                // stale.
                long fileAge = now - this.loader.lastModified;
                // A non-positive maximum age disables the staleness check
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status from shared preferences rather than the field, so it works from any context
     * even when no service instance is running; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must name a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException; setStatus only stores enum names.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING with an error
     * broadcast instead of being written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING makes onDestroy leave this writer alone, so a service destroyed mid-write does
        // not mark it cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) return;
        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the persisted copy together; commit writes synchronously, so a
     * readStatus from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name as the reason, so setStatus must run before this; filename and
     * playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers test the persisted status, which keeps its last value until the next
     * setStatus, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio350000_PlaylistManager() {
        super("Audio350000_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running load and any running build, but while the status is SAVING the
     * storage object is left as it is.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a LOAD,
     * EXPAND and SAVE sent together run in sequence.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked after loading and wins over any playlist that was
                    // read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver calling getCurrentPlaylist
                            // gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", playlistFilename);
                            sendBroadcast(broadcastIntent);
                            return;
                        }
                        return;
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING results; the STATUS extra
                        // tells receivers which one.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(broadcastIntent);
                        return;
                    }
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
            } else if ("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // A missing resource extra leaves 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int filesArrayId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesArrayId = intent.getIntExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                    // A null filename still gives true here when the flag is set, and the later
                    // save then reports ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the old id and name, and is stored in the field so
                            // CANCEL and onDestroy can stop it while tracks are added.
                            expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] types = res.getStringArray(typesArrayId);
                                Playlist.PlaylistBuilder currentExpander = expander;
                                currentExpander.author = oldPlaylist.author;
                                currentExpander.coverImage = oldPlaylist.coverImage;
                                currentExpander.description = oldPlaylist.description;
                                currentExpander.category = oldPlaylist.category;
                                newPlaylist = currentExpander.addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                        playlist = newPlaylist;
                    } else {
                        playlist = newPlaylist;
                    }
                    // A cancel during the build wins over the result, and the error broadcast
                    // carries the old playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if ("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.action.SAVE".equals(action)) {
                String playlistFilename = intent.getStringExtra("com.torvilia.nickyjamxremix.PlaylistManager.extra.FILENAME");
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // would queue CANCEL behind the work it must stop; it flags cancellation, marks the loader
        // and builder cancelled, and stops the service.
        if (intent != null && "com.torvilia.nickyjamxremix.Audio350000.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // Other intents go to the superclass to be queued for onHandleIntent; CANCEL is passed on
        // as well.
        return super.onStartCommand(intent, flags, startId);
    }
}
