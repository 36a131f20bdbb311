package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME in the app's files folder and broadcasts LOADED with
 * it as AUDIO_CACHE (an empty map while no such file exists), or ERROR; both with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.torvilia.nickyjamxremix.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            map = AudioCacheMap.readFrom(in);
        }
        catch (final FileNotFoundException e) {
            map = new AudioCacheMap();
        }
        catch (final IOException | IllegalArgumentException e) {
            map = null;
        }
        final Intent reply = new Intent(BROADCAST + (map != null ? "LOADED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        if (map != null)
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
        sendBroadcast(reply);
    }
}
