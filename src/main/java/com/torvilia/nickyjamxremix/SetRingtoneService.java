package com.torvilia.nickyjamxremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound, one intent at a time on the
 * worker thread. The track (an asset of the given folder, or a remote file) is copied to the shared
 * folder of its sound type, added to the MediaStore and made the default of that type. The result
 * goes out as RINGTONE_SET or ERROR. Live streams have no file to copy and give ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.torvilia.nickyjamxremix.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.torvilia.nickyjamxremix.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.torvilia.nickyjamxremix.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        boolean set = false;
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            HttpURLConnection connection = null;
            try {
                // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3". A null or
                // empty folder opens the uri alone.
                InputStream in;
                if (item.isAsset()) {
                    in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                } else {
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    // A missing file throws FileNotFoundException here
                    in = connection.getInputStream();
                }
                Uri uri;
                try {
                    uri = addToMediaStore(in, item, type);
                } finally {
                    in.close();
                }
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    // The platform ignores a uri it cannot read as audio, so check that it took
                    set = uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
                }
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Writes the track into the shared folder of its sound type (Ringtones, Notifications or
     * Alarms) and returns its MediaStore uri, or null when the MediaStore refused it. From Android 10
     * on the MediaStore makes the file; before that the file is written first and then added, in
     * place of any earlier entry for the same file.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null)
            throw new IOException("No file name in " + item.uri);
        String dirType = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType);
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri != null)
                copy(in, getContentResolver().openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        return getContentResolver().insert(contentUri, values);
    }

    /** Closes out, not in. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null)
            throw new IOException("No output stream");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }
}
