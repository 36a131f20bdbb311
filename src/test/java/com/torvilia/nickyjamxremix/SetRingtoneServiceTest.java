/*
 * Runs SetRingtoneService on the test thread and reads its outcome from the last broadcast it
 * sent. Each call passes an audio item, the asset folder "audio" and a ringtone type as extras.
 * One test checks that an asset track, set as ringtone, notification and alarm in turn, becomes
 * that type's default: its URI serves the asset's bytes and has the matching IS_ flag set to 1.
 * The other checks that a stream item and a missing asset both end in ERROR and leave the alarm
 * default unset.
 */
package com.torvilia.nickyjamxremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extra keys and the expected actions RINGTONE_SET and ERROR are all this prefix plus a
     * suffix.
     */
    private static final String PREFIX = "com.torvilia.nickyjamxremix.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service the way the screens do and returns the action it broadcast. */
    private String setAsSound(AudioItem item, int type) {
        // The folder "audio" matches the asset path the tests read directly, "audio/tone_a.ogg".
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work synchronously, so its broadcast is already
        // recorded when the list is read below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The list keeps broadcasts from earlier calls in the same test, so the newest entry is
        // taken; an empty list makes get(-1) throw.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result.getAction();
    }

    /**
     * Closes the stream it is given, copies it in 4096-byte chunks until read returns -1, and
     * gives an empty array for an empty stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachType() throws IOException {
        AudioItem item = new AudioItem("tone_a.ogg", "Tone A", null, AudioItem.Type.ASSET);
        // The expected bytes come straight from the assets, to compare with what the default URI
        // serves.
        byte[] asset = readAll(app.getAssets().open("audio/tone_a.ogg"));
        // Parallel arrays: index i pairs each type with its flag column, e.g. TYPE_ALARM with
        // IS_ALARM.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound(item, types[i]));
            // Reads back from the system settings the URI the service stored for this type.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(asset, readAll(app.getContentResolver().openInputStream(uri)));
            // The projection has one column, so getInt(0) is this type's flag.
            try (Cursor row = app.getContentResolver().query(uri, new String[]{flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(1, row.getInt(0));
            }
        }
    }

    @Test
    public void liveStreamOrMissingFileGivesError() throws IOException {
        // The stream's URL does give audio, so only its type keeps it from being set
        byte[] audio = readAll(app.getAssets().open("audio/tone_a.ogg"));
        // Port 0 lets the system pick a free port on loopback; the URL below reads it back from
        // the bound address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/live.ogg", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            AudioItem live = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/live.ogg", "Live",
                    null, AudioItem.Type.STREAM);
            assertEquals(PREFIX + "ERROR", setAsSound(live, RingtoneManager.TYPE_ALARM));
        } finally {
            // Stopping in finally shuts the server even when the assertion above fails.
            server.stop(0);
        }
        AudioItem missing = new AudioItem("no_such_tone.ogg", "Missing", null, AudioItem.Type.ASSET);
        assertEquals(PREFIX + "ERROR", setAsSound(missing, RingtoneManager.TYPE_ALARM));
        // Neither failing call left an alarm default behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
