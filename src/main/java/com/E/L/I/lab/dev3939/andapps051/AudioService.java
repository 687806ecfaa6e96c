package com.E.L.I.lab.dev3939.andapps051;

/**
 * Temporary stand-in on the playlist branch: only what the playlist managers and Playlist use.
 * The real AudioService replaces this file; see /work/notes/api/playlist.md for what the two
 * hooks must do there.
 */
public class AudioService {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
