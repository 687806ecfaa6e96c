/*
 * Holds one reading of a server status page as immutable package-private fields, with a single
 * shared empty instance for when no status was read.
 */
package com.E.L.I.lab.dev3939.andapps051;

/**
 * A live stream's status, as its server's status page (7.html) gives it: listeners, whether a
 * source is on air, bitrate and the current song.
 */
class ShoutcastInfo {
    /**
     * Code that reads this instance without first checking for it gets zeros and an empty song
     * title, never null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while a source is on air (online), 0 otherwise */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s */
    final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The shared "no status" instance; callers compare with it by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return the current song, "" when the server names none
     */
    String getSongTitle() {
        return songTitle;
    }
}
