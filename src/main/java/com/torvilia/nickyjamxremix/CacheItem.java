package com.torvilia.nickyjamxremix;

/**
 * One entry of the track cache: where the file goes, whether the file there is complete, the
 * entry's status and its progress.
 */
public class CacheItem {

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The item returned for a file the cache does not contain. It is never stored in a map.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }
}
