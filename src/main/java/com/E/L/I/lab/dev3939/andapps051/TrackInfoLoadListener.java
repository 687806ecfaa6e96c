package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audio531217 activity;
    final AudioItem itm;

    TrackInfoLoadListener(Audio531217 activity, AudioItem item) {
        this.activity = activity;
        itm = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio531217.access$5300(activity);
        activity.trackTitle = itm.title;
        // A null info clears artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is always cleared, whether or not info was found.
        activity.trackComment = "";
        activity.trackPath = itm.path;
        Audio531217.access$5100(activity);
        activity.infoLoaded = true;
        Audio531217.access$5500(activity);
        // Dialog 3 is removed at the start, before dialog 2 is shown.
        activity.showDialog(2);
    }
}
