/*
 * Handles each request on the IntentService worker thread. It takes the file name and map from the
 * intent and writes the map in writeTo format into private app storage, replacing any earlier
 * file. It then broadcasts the outcome with the default category.
 */
package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app's files folder under FILENAME and broadcasts SAVED or
 * ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.torvilia.nickyjamxremix.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        // try-with-resources flushes and closes the buffered stream, so a failure while closing
        // also reports ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            map.writeTo(out);
        }
        catch (final IOException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }
}
