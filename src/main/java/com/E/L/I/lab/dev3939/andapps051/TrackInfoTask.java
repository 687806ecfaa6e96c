/*
 * Gives subclasses two static helpers around MediaMetadataRetriever. readTags builds a TrackInfo
 * from the retriever's current source, and release frees the retriever without a checked
 * exception.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch what the track info dialog shows: a live stream's status
 * (MetadataLoadTask) or a file's tags (AssetInfoTask, ChannelInfoTask). Screens keep the running
 * one as their current task and cancel it when the progress dialog is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the source set on the retriever.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a key the file lacks, so each field can be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException. Here the failure is only printed, so
            // callers can release in a finally block without handling it.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
