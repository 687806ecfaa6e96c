package com.E.L.I.lab.dev3939.andapps051;

/**
 * Fills the owner's track fields for one item and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoListener implements TrackInfoCallback {
    final Audio174432 owner;
    final AudioItem item;
    TrackInfoListener(Audio174432 theOwner, AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        // A null info blanks artist, album and year so the previous track's values are not shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.startBlinking();
        owner.showDialog(2);
    }
}
