package com.torvilia.nickyjamxremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The uri is a file name inside the playlist's asset folder for ASSET
 * tracks, a full URL for the others.
 */
public class AudioItem implements Parcelable {
    /** The track types named in the *_track_types arrays (lower case there). */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        /** Unknown or missing names give ASSET. */
        static Type fromName(String name) {
            if (name != null)
                for (Type t : values())
                    if (t.name().equalsIgnoreCase(name.trim()))
                        return t;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : Type.ASSET;
    }

    /** A non-null placeholder that is the same as no other item, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files can be kept in the cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
