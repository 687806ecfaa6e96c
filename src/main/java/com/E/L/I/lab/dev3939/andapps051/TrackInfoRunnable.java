package com.E.L.I.lab.dev3939.andapps051;

/**
 * Shows the dialog with only the item's title and description, leaving the other fields blank.
 * Unlike TrackInfoListener, it starts blinking before it fills them in.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio174432 owner;
    final AudioItem item;
    TrackInfoRunnable(Audio174432 theOwner, AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.startBlinking();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
