package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoListener implements InfoCallback {
    final Audio174615 outer;
    final AudioItem item;

    TrackInfoListener(Audio174615 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. All fields are set before the views
        // refresh.
        outer.removeDialog(3);
        Audio174615.clearTrackInfo(outer);
        outer.title = item.title;
        // A null trackInfo blanks artist, album and year rather than keeping earlier values.
        if (trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.year = trackInfo.year;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.year = "";
        }
        outer.shoutcast = "";
        outer.description = item.description;
        Audio174615.refreshTrackViews(outer);
        outer.showingTrackInfo = true;
        Audio174615.prepareInfoDialog(outer);
        outer.showDialog(2);
    }
}
