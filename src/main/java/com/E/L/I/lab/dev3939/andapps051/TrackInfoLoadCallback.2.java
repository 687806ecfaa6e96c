package com.E.L.I.lab.dev3939.andapps051;

/**
 * Fills the Audio105775 track-info fields from a lookup result, then shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {

    final Audio105775 outer;
    final AudioItem item;

    TrackInfoLoadCallback(final Audio105775 outerClassInstance,
                          final AudioItem listItem) {

        this.outer = outerClassInstance;
        this.item = listItem;

    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {

        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();

        this.outer.trackInfoTitle = this.item.title;

        if (trackInfo != null) {

            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;

        } else {

            // A null result leaves artist, album and year as empty strings, never null.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";

        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.refreshTrackInfo();
        // The flag is set and the dialog prepared only after the fields are filled and refreshed.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);

    }

}
