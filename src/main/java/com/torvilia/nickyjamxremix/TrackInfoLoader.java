package com.torvilia.nickyjamxremix;

import com.torvilia.nickyjamxremix.CacheItem.CacheState;

/**
 * The cache map API: one CacheItem per file URI. Setters create the entry when it is missing.
 */
public interface TrackInfoLoader {

    CacheItem getItem(String file);

    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String file, int newValue);

    void setItem(String file, int progress, CacheState status);

    void setStatus(String file, CacheState status);

    void setFilePath(String file, String path);

    void setFileValid(String file, boolean isValid);

    boolean containsItem(String file);

    boolean hasFile(String file);

    CacheState getStatus(String file);

    String getFilePath(String file);

    String getDownloadPath(String file);

    String generateFilePath(String file);

    /**
     * Told of every status change of an entry.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheState status);
    }
}
