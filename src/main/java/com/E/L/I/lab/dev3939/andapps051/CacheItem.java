/*
 * A mutable record of one track's cache and playback state whose fields other classes read and
 * write directly; empty() returns a fresh item in NONE, not downloaded, with an empty path and
 * progress 0.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * Cache state of one track, kept by AudioCacheMap under the track's URI.
 */
public class CacheItem {

    /**
     * Download states set by the cache service and playback states set by the screens.
     */
    public enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    /** True while the item has a downloaded file at localPath. */
    public boolean downloaded;
    /** Absolute path of the item's local file, or "" before one is created. */
    public String localPath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
