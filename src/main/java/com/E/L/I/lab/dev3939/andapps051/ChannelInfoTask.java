/*
 * On a worker thread it points a MediaMetadataRetriever at the URI and builds the TrackInfo with
 * readTags, then passes that result, or null on failure, to the callback in onPostExecute.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: a remote (http/https) URL or a local file path.
 */
class ChannelInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    ChannelInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the platform can read
            e.printStackTrace();
            // A null result still reaches the callback, so the callback must handle a missing
            // TrackInfo.
            return null;
        } finally {
            // Runs after readTags has built its result and on every failure, so the retriever is
            // released on each path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
