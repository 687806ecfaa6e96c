package com.E.L.I.lab.dev3939.andapps051;

/**
 * Receives the tags read by AssetInfoTask or ChannelInfoTask, on the UI thread.
 */
interface TrackInfoCallback {

    /**
     * @param info the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
