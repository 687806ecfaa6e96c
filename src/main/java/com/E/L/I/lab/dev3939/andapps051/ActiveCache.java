package com.E.L.I.lab.dev3939.andapps051;

/**
 * The cache of downloaded tracks as its clients see it; items are keyed by the track's URI.
 */
public interface ActiveCache {

    interface AudioCacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    void updateProgress(String key, int value);

    void updateStatus(String key, CacheItem.CacheItemStatus status);

    boolean isCached(String key);

    String getLocalPath(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    void setDownloaded(String key, boolean value);

    void mergeAndDelete(String filename);
}
