package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoFallbackRunnable implements Runnable {

    final Audio531217 activity;

    final AudioItem itm;

    TrackInfoFallbackRunnable(Audio531217 activity, AudioItem item) {
        this.activity = activity;
        this.itm = item;
    }

    /**
     * Fills the same fields as a load that returned no info: title and path from the item, the
     * rest empty.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio531217.access$5300(this.activity);
        Audio531217.access$5500(this.activity);
        activity.trackTitle = this.itm.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = this.itm.path;
        Audio531217.access$5100(this.activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }

}
