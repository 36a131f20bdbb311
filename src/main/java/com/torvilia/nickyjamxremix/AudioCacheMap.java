/*
 * Keeps download state per URI. Getters answer from the map without adding anything, while setters
 * go through entry and so add a default CacheItem for an unknown URI. Path helpers turn a URI into
 * a file name inside the external cache folder and skip names already on disk. writeTo/readFrom
 * and the Parcelable pair carry the same five fields in the same order, and neither stores the
 * status listener.
 */
package com.torvilia.nickyjamxremix;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvilia.nickyjamxremix.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The track cache: one CacheItem per file URI. Setters create a missing entry; a status change
 * is passed to the status listener. Safe to use from several threads. Parcelable to travel to
 * AudioCacheSaver and back from AudioCacheLoader, which store it with writeTo/readFrom.
 */
public class AudioCacheMap implements TrackInfoLoader, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by file URI. Only touched under this object's lock, except while readFrom or
     * createFromParcel fill a map that no other thread holds yet.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Read under the lock in setStatus but called after the lock is released.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Callers hold the lock; once this adds an entry, containsItem reports true for that URI.
     */
    private CacheItem entry(final String file) {
        CacheItem item = this.items.get(file);
        if (item == null) {
            item = new CacheItem();
            this.items.put(file, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(final String file) {
        final CacheItem item = this.items.get(file);
        // An unknown URI gets CacheItem.empty() and stays out of the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The folder for downloaded files, in the app's own external files folder.
     */
    @Override
    public String getCacheDirPath() {
        final File dir = NetworkUtils.context.getExternalFilesDir(null);
        // getExternalFilesDir gives null when external storage is not available, and then an empty
        // string is returned.
        return dir != null ? new File(dir, "cache").getPath() : "";
    }

    @Override
    public synchronized void setStatusListener(final StatusListener listener) {
        this.statusListener = listener;
    }

    @Override
    public synchronized void setProgress(final String file, final int newValue) {
        entry(file).progress = newValue;
    }

    @Override
    public void setItem(final String file, final int progress, final CacheState status) {
        // Progress and status are set under two separate lock holds, and the listener hears only a
        // status that actually changed.
        setProgress(file, progress);
        setStatus(file, status);
    }

    @Override
    public void setStatus(final String file, final CacheState status) {
        final StatusListener listener;
        synchronized (this) {
            final CacheItem item = entry(file);
            // An unchanged status returns without calling the listener, though entry may already
            // have added the URI.
            if (item.state == status)
                return;
            item.state = status;
            listener = this.statusListener;
        }
        // The listener runs outside the lock, so its work does not hold up other threads using the
        // map.
        if (listener != null)
            listener.onStatusChanged(file, status);
    }

    @Override
    public synchronized void setFilePath(final String file, final String path) {
        entry(file).filePath = path;
    }

    @Override
    public synchronized void setFileValid(final String file, final boolean isValid) {
        entry(file).downloaded = isValid;
    }

    @Override
    public synchronized boolean containsItem(final String file) {
        return this.items.containsKey(file);
    }

    /**
     * True when the entry has a path and its file was downloaded completely.
     */
    @Override
    public synchronized boolean hasFile(final String file) {
        final CacheItem item = this.items.get(file);
        return item != null && item.downloaded && item.filePath.length() > 0;
    }

    @Override
    public synchronized CacheState getStatus(final String file) {
        final CacheItem item = this.items.get(file);
        return item != null ? item.state : CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(final String file) {
        final CacheItem item = this.items.get(file);
        return item != null ? item.filePath : "";
    }

    /**
     * The cache folder path named after the URI: its hash plus the extension of its last segment.
     */
    @Override
    public String getDownloadPath(final String file) {
        // For a URI ending in /music/song.mp3 the name is song.mp3, dot is 4 and 8 - 4 = 4 is at
        // most 5, so the extension is .mp3; a suffix longer than five characters counting the dot
        // gives none.
        final String name = file.substring(file.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        final String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        // Different URIs can share a hash and so a path; generateFilePath then numbers the name
        // when the file exists.
        return new File(getCacheDirPath(), Integer.toHexString(file.hashCode()) + extension).getPath();
    }

    /**
     * A download path no existing file has: getDownloadPath, numbered when that file exists.
     */
    @Override
    public String generateFilePath(final String file) {
        final String path = getDownloadPath(file);
        // The number goes before an extension only when the last dot comes after the last slash;
        // otherwise it is appended at the end.
        final int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
        String generated = path;
        // With cache/1a2b.mp3 on disk this tries cache/1a2b-1.mp3, then -2 and so on, until a path
        // does not exist.
        for (int number = 1; new File(generated).exists(); number++)
            generated = path.substring(0, dot) + "-" + number + path.substring(dot);
        return generated;
    }

    /**
     * Writes the count, then for each entry the key, path, downloaded flag, state name and
     * progress; writeUTF throws on a null string or one over 65535 encoded bytes.
     */
    public synchronized void writeTo(final DataOutputStream out) throws IOException {
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap readFrom(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A duplicate key fills the same entry again, so its last record wins; a short stream
        // throws EOFException and an unknown state name makes valueOf throw
        // IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.entry(in.readUTF());
            item.filePath = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
