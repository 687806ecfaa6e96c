/*
 * Carries a file's artist, album and year as immutable fields from a tag-reading task to its
 * callback.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * A file's tags, as read by AssetInfoTask or ChannelInfoTask. A missing tag is null.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
