/*
 * Keeps an in-memory audio cache map, forwards every TrackInfoLoader call to it, and drives three
 * helper services (FileDownloader, AudioCacheSaver and AudioCacheLoader) through started-service
 * intents and their reply broadcasts. Requests come in as onStartCommand actions or as direct
 * calls from clients bound through ServiceBinder. Download replies update item status and are sent
 * on again under this service's own broadcast names. Loading a different cache is done in order:
 * requestLoad records pendingName and saves loadedName, and the saver receiver starts the pending
 * load once the save ends. Every status change from the map is broadcast and also passed to the
 * optional external listener.
 */
package com.torvilia.nickyjamxremix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.torvilia.nickyjamxremix.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements TrackInfoLoader {

    /**
     * Backing map that all TrackInfoLoader calls are delegated to. It is replaced by a new object
     * when a load finishes and set to null in onDestroy, which is why each delegate checks for
     * null.
     */
    private TrackInfoLoader cache;

    /**
     * Name of the cache file a load is in flight for. Loader replies carrying any other name are
     * ignored. It is reset to "" when the load ends.
     */
    private String loadingName;
    /**
     * Cache name waiting for the current save to finish before it is loaded; "" when nothing is
     * waiting.
     */
    private String pendingName;
    /**
     * Name of the cache file whose contents are in cache; "" until the first successful load.
     * onDestroy saves under this name.
     */
    private String loadedName;
    /**
     * True from startLoad until the loader reports LOADED, CANCELLED or ERROR for loadingName.
     */
    private boolean loading;

    /**
     * Name used by the save in flight. startSave will not start a second save under the same name
     * while this is set, and the saver receiver only acts on replies that match it.
     */
    private String pendingSaveName;
    private boolean saving;

    /**
     * Optional external listener. It receives each status change after that change has been
     * broadcast.
     */
    private TrackInfoLoader.StatusListener statusListener;

    private final Handler handler;

    /**
     * Each receiver field is non-null exactly while it is registered, so onCreate and onDestroy
     * never register or unregister it twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Starts with empty names and a fresh map, so the delegating getters have data even before
     * onCreate runs.
     */
    public AudioCacheService() {

        this.loadedName = "";
        this.pendingName = "";
        this.cache = new AudioCacheMap();
        this.handler = new Handler();
    }

    @Override
    public IBinder onBind(final Intent intent) {

        // Each bind returns a new ServiceBinder wrapping this instance, which lets bound clients
        // call the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {

        // Gives NetworkUtils this service as its context before the storage checks in downloadFile
        // and deleteCachedFile can run.
        NetworkUtils.setContext(this);
        // Replaces a missing map, or the shared AudioCacheMap.EMPTY instance, with a fresh map so
        // status changes have somewhere to be stored.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();

        // Sends each change out twice: as a STATUS_CHANGE broadcast and to the external listener
        // if one is set. The loader receiver repeats this wiring because a loaded cache is a
        // different map object.
        this.cache.setStatusListener(new StatusListener() {

            @Override
            public final void onStatusChanged(final String file, final CacheState status) {
                broadcastStatus(file, status);
                if (statusListener != null)
                    statusListener.onStatusChanged(file, status);
            }
        });

        // The filter matches the four FileDownloader result actions in the default category.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvilia.nickyjamxremix.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvilia.nickyjamxremix.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvilia.nickyjamxremix.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(this.downloaderReceiver, filter);
        }

        // Registering the saver receiver also resets the save bookkeeping, so an old
        // pendingSaveName cannot block startSave.
        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(this.saverReceiver, filter);
            this.saving = false;
            this.pendingSaveName = "";
        }

        // The same applies to the loader: registration starts with no load in flight.
        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(this.loaderReceiver, filter);
            this.loading = false;
            this.loadingName = "";
        }
    }

    /**
     * From Android 13 (TIRAMISU), a receiver registered at runtime must declare whether other apps
     * may reach it. RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this app.
     * Older versions use the two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {

        // Each receiver is unregistered and its bookkeeping cleared, so replies that arrive later
        // are not delivered to this instance.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.pendingSaveName = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingName = "";
        }
        // Starts a final save of the loaded cache. pendingSaveName was cleared just above, so an
        // earlier save under the same name does not block this one. When nothing was ever loaded,
        // loadedName is "" and startSave does nothing.
        this.startSave(this.loadedName);

        // After the map is detached and dropped, the delegates return their defaults: "", NONE,
        // false or CacheItem.empty().
        if (this.cache != null)
            this.cache.setStatusListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // Dispatches on the intent action. Each path returns START_NOT_STICKY, so the system does
        // not recreate the service for these requests after killing it.
        final String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            // A missing or empty filename extra falls back to the default cache file name. Load
            // requests below use the same fallback.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0)
                name = "com.torvilia.nickyjamxremix_cache.dat";
            this.startSave(name);
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0)
                name = "com.torvilia.nickyjamxremix_cache.dat";
            this.startLoad(name);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Missing overwrite and autoplay extras default to false. A missing URI is rejected
            // inside downloadFile.
            this.downloadFile(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            this.deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }


    @Override
    public final CacheItem getItem(final String file) {

        if (this.cache != null)
            return this.cache.getItem(file);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {

        // Each delegate below follows the same pattern: forward to the map while it exists,
        // otherwise return a fixed empty value or, for setters, do nothing.
        if (this.cache != null)
            return this.cache.getCacheDirPath();
        return "";
    }

    @Override
    public final void setStatusListener(final TrackInfoLoader.StatusListener listener) {

        this.statusListener = listener;
    }

    @Override
    public final void setProgress(final String file, final int newValue) {
        if (this.cache != null)
            this.cache.setProgress(file, newValue);
    }

    @Override
    public final void setItem(final String file, final int progress, final CacheState status) {
        if (this.cache != null)
            this.cache.setItem(file, progress, status);
    }

    @Override
    public final void setStatus(final String file, final CacheState status) {
        if (this.cache != null)
            this.cache.setStatus(file, status);
    }

    @Override
    public final void setFilePath(final String file, final String path) {
        if (this.cache != null)
            this.cache.setFilePath(file, path);
    }

    @Override
    public final void setFileValid(final String file, final boolean isValid) {
        if (this.cache != null)
            this.cache.setFileValid(file, isValid);
    }

    /**
     * Starts downloading a file into the cache, unless it is already there
     * and overwriting is not requested.
     */
    public final boolean downloadFile(final String file, final boolean overwrite, final boolean autoplay) {

        // Returns true when the file was found in the cache or a download was started. It returns
        // false when the map is gone, the URI is empty, or storage is not writable. Example: the
        // URI has a recorded path that still exists and overwrite is false, so the entry is set to
        // READY and ALREADY_IN_CACHE is broadcast without touching the network.
        if (this.cache != null && file != null && file.length() > 0) {
            if (!overwrite && this.cache.hasFile(file)) {
                final String filePath = this.cache.getFilePath(file);
                // A cache entry alone is not enough. If the recorded file has vanished from disk,
                // control falls through to a fresh download.
                if (new File(filePath).exists()) {
                    this.cache.setStatus(file, CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, file);
                    intent.putExtra(EXTRA_TO_PATH, filePath);
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isStorageWritable()) {
                // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves
                // the entry on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                this.cache.setStatus(file, CacheState.QUEUED);
                // Creates the cache directory if needed. The boolean result of mkdirs is not
                // checked.
                new File(this.cache.getCacheDirPath()).mkdirs();
                // A new path is generated and recorded in the map, and the intent reads it back
                // from the map on the next lines.
                final String filePath = this.cache.generateFilePath(file);
                this.cache.setFilePath(file, filePath);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, file);
                intent.putExtra(EXTRA_TO_PATH, this.cache.getFilePath(file));
                intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The caller's overwrite flag only decides whether the cached copy is skipped
                // above. The downloader itself is always told not to overwrite.
                intent.putExtra(EXTRA_OVERWRITE, false);
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty file extra and no message. It is used when no specific
     * message is available.
     */
    final void broadcastError() {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so a receiver can rebuild it with
     * CacheState.valueOf.
     */
    final void broadcastStatus(final String file, final CacheState status) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean containsItem(final String file) {

        if (this.cache != null)
            return this.cache.containsItem(file);
        return false;
    }

    @Override
    public final boolean hasFile(final String file) {

        if (this.cache != null)
            return this.cache.hasFile(file);
        return false;
    }

    @Override
    public final CacheState getStatus(final String file) {

        if (this.cache != null)
            return this.cache.getStatus(file);
        return CacheState.NONE;
    }

    @Override
    public final String getFilePath(final String file) {
        if (this.cache != null)
            return this.cache.getFilePath(file);
        return "";
    }

    @Override
    public final String getDownloadPath(final String file) {
        if (this.cache != null)
            return this.cache.getDownloadPath(file);
        return "";
    }

    @Override
    public final String generateFilePath(final String file) {
        if (this.cache != null)
            return this.cache.generateFilePath(file);
        return "";
    }

    private void startSave(final String name) {

        // Ignored for an empty name, when the map is gone, or when a save under the same name is
        // still in flight. The whole map is put in the intent, cast to AudioCacheMap, which is the
        // type the constructor and loader receiver assign.
        if (name != null && name.length() > 0 && this.cache != null && !name.equals(this.pendingSaveName)) {
            // Send the state to the save cache service
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)this.cache);
            intent.putExtra(EXTRA_FILENAME, name);
            this.saving = true;
            this.pendingSaveName = name;
            startService(intent);
        }
    }

    final void startLoad(final String name) {

        // Ignored for an empty name, when the map is gone, or when the same name is already
        // loading. If this name was the one waiting on a save, it is cleared because its load is
        // now in flight.
        if (name != null && name.length() > 0 && this.cache != null && !name.equals(this.loadingName)) {
            // Ask the load cache service to read the named file
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, name);
            this.loading = true;
            this.loadingName = name;
            startService(intent);
            if (name.equals(this.pendingName))
                this.pendingName = "";
        }
    }

    /**
     * Loads the named cache; a different cache already loaded is saved first
     * and the load follows once the save has finished.
     */
    public final void requestLoad(final String name) {

        // Example: loadedName is "a.dat" and "b.dat" is requested, so pendingName becomes "b.dat"
        // and a save of "a.dat" starts. The saver's reply for "a.dat" then calls
        // startLoad("b.dat"). If a save of "a.dat" is already running, startSave ignores the new
        // call, but that running save's reply still starts the load. Asking for "a.dat" again only
        // clears any waiting name.
        if (name.length() > 0) {
            if (this.loadedName == null || this.loadedName.length() == 0) {
                this.startLoad(name);
            }
            else if (!name.equals(this.loadedName)) {
                this.pendingName = name;
                this.startSave(this.loadedName);
            }
            else {
                this.pendingName = "";
            }
        }
    }

    /**
     * Cancels a file download
     *
     * @param file The file download to cancel
     */
    public final void cancelDownload(final String file) {

        // Only an entry in DOWNLOADING is cancelled; a QUEUED entry is left alone. The request
        // goes to FileDownloader as ACTION_CANCEL for the URI, and the outcome arrives later as
        // its CANCELLED broadcast.
        if (this.cache != null && file != null && file.length() > 0) {
            final CacheState status = this.cache.getStatus(file);
            if (status == CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent(FileDownloader.ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, file);
                this.startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a file from the phone
     *
     * @param file The file to delete
     */
    public final boolean deleteCachedFile(final String file) {

        // Returns true as soon as the map has the file, even though deletion runs later in
        // FileDeleteTask and may fail. The real outcome is reported by the DELETED or ERROR
        // broadcast. It returns false when the map is gone, the URI is empty, storage is not
        // writable, or the file is not cached.
        if (this.cache != null && file != null && file.length() > 0 && NetworkUtils.isStorageWritable()) {
            if (this.cache.hasFile(file)) {
                final String fileLocation = this.cache.getFilePath(file);
                if (fileLocation != null && fileLocation.length() > 0) {
                    if (new File(fileLocation).exists()) {
                        final FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            @Override
                            public final void onDeleteFinished(final boolean deleted) {

                                // On success, the entry is kept but marked invalid and set to
                                // READY, and DELETED carries both the URI and the removed path.
                                if (deleted) {
                                    cache.setFileValid(file, false);
                                    cache.setStatus(file, CacheState.READY);
                                    final Intent intent = new Intent();
                                    intent.setAction(BROADCAST_DELETED);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(EXTRA_FROM_URI, file);
                                    intent.putExtra(EXTRA_TO_PATH, fileLocation);
                                    sendBroadcast(intent);
                                }
                                else {
                                    // The error text is built from a string resource that takes
                                    // the path as its argument.
                                    final String error = getString(R.string.unable_to_delete_file, fileLocation);
                                    final Intent intent = new Intent();
                                    intent.setAction(BROADCAST_ERROR);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(EXTRA_ERROR_MESSAGE, error);
                                    intent.putExtra(EXTRA_FILE, file);
                                    sendBroadcast(intent);
                                }
                            }
                        });
                        fileDeleteTask.execute(fileLocation);
                    }
                    else {
                        // The file is already missing on disk, so the entry gets the same invalid
                        // and READY marking, but no broadcast is sent.
                        this.cache.setFileValid(file, false);
                        this.cache.setStatus(file, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by the loader and saver receivers to report a cancelled load or save, carrying the
     * cache file name.
     */
    final void broadcastCancelled(final String filename) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }



    /**
     * Turns FileDownloader result broadcasts into status changes on the map and into this
     * service's own broadcasts. Replies for URIs not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            // DOWNLOADING moves the entry out of QUEUED and passes the target path on to
            // listeners.
            if ("com.torvilia.nickyjamxremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file != null && file.length() > 0) {
                    if (cache.containsItem(file)) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(file, CacheState.DOWNLOADING);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, file);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
                        sendBroadcast(downloadingIntent);
                    }
                }
            }
            // The actions are mutually exclusive, so only one branch runs even though this test
            // starts a new if chain.
            if ("com.torvilia.nickyjamxremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file != null && file.length() > 0) {
                    if (cache.containsItem(file)) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The file is marked valid first, then the status is set to DOWNLOADED.
                        cache.setFileValid(file, true);
                        cache.setStatus(file, CacheState.DOWNLOADED);
                        // The autoplay flag completes a round trip: downloadFile put it in the
                        // downloader intent, and the downloader returns it here.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        final Intent downloadedIntent = new Intent();
                        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadedIntent.putExtra(EXTRA_FROM_URI, file);
                        downloadedIntent.putExtra(EXTRA_TO_PATH, filePath);
                        downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(downloadedIntent);
                    }
                }
            }
            else if ("com.torvilia.nickyjamxremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file != null && file.length() > 0) {
                    if (cache.containsItem(file)) {
                        // A cancel only changes the status. Listeners learn of it through the
                        // status broadcast.
                        cache.setStatus(file, CacheState.CANCELLED);
                    }
                }
            }
            else if ("com.torvilia.nickyjamxremix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(EXTRA_FROM_URI);
                if (file != null && file.length() > 0) {
                    if (cache.containsItem(file)) {
                        // The downloader's own message is forwarded when present; otherwise the
                        // generic error without a file is sent.
                        cache.setStatus(file, CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, file);
                            sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only replies whose file name matches loadingName, so a reply for a load that is no
     * longer current is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)) {
                    loadedName = filename;
                    // The parceled map replaces the current one, so an unsaved earlier cache is
                    // dropped here. requestLoad saves first for this reason.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (filename.equals(pendingName))
                        pendingName = "";
                    // The new map object needs the same status fan-out that onCreate installed on
                    // the old one.
                    cache.setStatusListener(new StatusListener() {

                        @Override
                        public final void onStatusChanged(final String file, final CacheState status) {
                            broadcastStatus(file, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(file, status);
                        }
                    });
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(loadedIntent);
                    // The load bookkeeping is cleared only after LOADED has been broadcast.
                    loading = false;
                    loadingName = "";
                }
            }
            else if ("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)) {
                    // A cancelled or failed load leaves cache and loadedName unchanged.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingName = "";
                }
            }
            else if ("com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingName)) {
                    broadcastError();
                    loading = false;
                    loadingName = "";
                }
            }
        }
    }

    /**
     * All three outcomes end the save and then start any waiting load. A cancelled or failed save
     * therefore still lets a requested load go ahead, over the unsaved cache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    saving = false;
                    pendingSaveName = "";
                    // Starts the load that requestLoad deferred until this save ended. pendingName
                    // is cleared whether or not startLoad accepted it.
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoad(pendingName);
                        pendingName = "";
                    }
                }
            }
            else if ("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    pendingSaveName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoad(pendingName);
                        pendingName = "";
                    }
                }
            }
            else if ("com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (filename != null && filename.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        startLoad(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    // ========= Extras ========
    public static final String EXTRA_FILENAME = "com.torvilia.nickyjamxremix.extra.FILENAME";
    /**
     * Carries the whole parceled cache map between this service and the saver and loader services.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.torvilia.nickyjamxremix.extra.AUDIO_CACHE";
    /**
     * The source URI, which is also the key of each cache entry.
     */
    public static final String EXTRA_FROM_URI = "com.torvilia.nickyjamxremix.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torvilia.nickyjamxremix.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.torvilia.nickyjamxremix.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.torvilia.nickyjamxremix.extra.STATUS";
    /**
     * Names a cache entry in status and error broadcasts, while EXTRA_FILENAME names a cache file
     * for saves and loads.
     */
    public static final String EXTRA_FILE = "com.torvilia.nickyjamxremix.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.torvilia.nickyjamxremix.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.torvilia.nickyjamxremix.extra.OVERWRITE";

    // ========= Broadcasts ========
    public static final String BROADCAST_ERROR = "com.torvilia.nickyjamxremix.AudioCache.broadcast.ERROR";
    /**
     * Broadcasts sent by this service, each in the default category.
     */
    public static final String BROADCAST_DELETED = "com.torvilia.nickyjamxremix.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.torvilia.nickyjamxremix.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.torvilia.nickyjamxremix.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.torvilia.nickyjamxremix.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DOWNLOADING = "com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torvilia.nickyjamxremix.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torvilia.nickyjamxremix.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.torvilia.nickyjamxremix.AudioCache.broadcast.STATUS_CHANGE";

    // ========== Actions ==========
    public static final String ACTION_SAVE_CACHE = "com.torvilia.nickyjamxremix.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.torvilia.nickyjamxremix.AudioCache.action.LOAD_CACHE";
    /**
     * Starting the service with this action only brings it up; onStartCommand does nothing further
     * for it.
     */
    public static final String ACTION_START = "com.torvilia.nickyjamxremix.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.torvilia.nickyjamxremix.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.torvilia.nickyjamxremix.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torvilia.nickyjamxremix.AudioCache.action.DELETE";

}
