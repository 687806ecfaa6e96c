/*
 * Names the three ways a track is reached. Because the names appear as words in resource arrays,
 * renaming a constant stops it matching those words.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * How a track is reached: an asset in the APK, a remote audio file, or a live stream. The names
 * are the words used in the AudioNNNNNN_track_types arrays.
 */
public enum StreamType {
    ASSET,
    REMOTE,
    STREAM;

    /**
     * @return true for a live stream, which has no length and can't be downloaded
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
