package com.E.L.I.lab.dev3939.andapps051;

/**
 * A file's tags, as read by AssetInfoTask or ChannelInfoTask. A missing tag is null.
 */
class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
