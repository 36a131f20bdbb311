/*
 * Downloads one HTTP URL into one file per request, on the IntentService's single worker thread,
 * and reports each step through broadcasts named by the event. onStartCommand runs on the main
 * thread before the request is queued. A CANCEL for the URI now downloading can therefore set the
 * shared volatile flag while the copy loop still runs. onHandleIntent checks the target file, the
 * response code and the content type, then streams the body in 8 KB chunks. It deletes the partial
 * file on a cancel or an I/O error.
 */
package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one file at a time, and broadcasts DOWNLOADING,
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action is handled as soon as it arrives, so it
 * stops the download that is running for its FROM_URI.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.torvilia.nickyjamxremix.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.torvilia.nickyjamxremix.FileDownloader.broadcast.";
    static final String EXTRA_ACCEPT_HEADER = "com.torvilia.nickyjamxremix.extra.ACCEPT_HEADER";
    /**
     * Lower-case MIME types without parameters; a response whose type matches one is refused
     * before any byte is written.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torvilia.nickyjamxremix.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the worker thread and read on the main thread, hence volatile; null between
     * downloads, so a late cancel matches nothing.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String file = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (file != null && file.equals(this.downloadingUri))
                this.cancelled = true;
        }
        // Queues every intent, cancels included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // A cancel has already done its work in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String file = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        final File target = new File(path);
        // Without OVERWRITE, an existing file is reported as an error and left untouched.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcastError(file, "File already exists: " + path);
            return;
        }
        // Clears a flag left by an earlier cancelled download before this URI becomes the one that
        // cancels match.
        this.cancelled = false;
        this.downloadingUri = file;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(file).openConnection();
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Accepts any 2xx status: 206 / 100 is 2 and passes, while 304 / 100 is 3 and is
            // reported as an error.
            if (code / 100 != 2) {
                broadcastError(file, "HTTP " + code + " for " + file);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Compares only the bare type in lower case: "Audio/MPEG; charset=x" becomes
            // "audio/mpeg".
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(file, "Unacceptable content type " + contentType + " for " + file);
                return;
            }
            final Intent downloading = broadcast("DOWNLOADING", file);
            downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            sendBroadcast(downloading);

            final byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int count;
                // The flag is checked before every read, so a cancel stops the copy within one
                // 8192-byte buffer.
                while (!this.cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            if (this.cancelled) {
                // The partial file is removed, so no truncated file is left at TO_PATH.
                target.delete();
                sendBroadcast(broadcast("CANCELLED", file));
                return;
            }
            final Intent downloaded = broadcast("DOWNLOADED", file);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            // AUTOPLAY is handed back unchanged for the receiver to act on.
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
            sendBroadcast(downloaded);
        }
        catch (final IOException e) {
            // Deletes whatever part was written before the failure.
            target.delete();
            broadcastError(file, e.toString());
        }
        finally {
            // Cleared on every path out of the try, so a later cancel for this URI does not stop
            // the next download.
            this.downloadingUri = null;
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent broadcast(final String event, final String file) {

        final Intent intent = new Intent(BROADCAST + event);
        // A receiver's intent filter must list the default category to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, file);
        return intent;
    }

    private void broadcastError(final String file, final String message) {

        final Intent intent = broadcast("ERROR", file);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
