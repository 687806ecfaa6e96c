/*
 * Builds track info for the outer Audio105775 from the list item alone: it removes dialog 3, drops
 * the current task, copies the item's title and description, blanks the other fields, then shows
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps051;

final class ClearTrackInfoRunnable implements Runnable {

    final Audio105775 outer;
    final AudioItem item;

    ClearTrackInfoRunnable(final Audio105775 outerClassInstance,
                           final AudioItem listItem) {

        this.outer = outerClassInstance;
        this.item = listItem;

    }

    @Override
    public final void run() {

        this.outer.removeDialog(3);
        this.outer.currentTask = null;
        // Unlike TrackInfoLoadCallback, this clears the pending item before the fields are assigned.
        this.outer.pendingItem = null;

        this.outer.trackInfoTitle = this.item.title;
        // The item has no artist, album, year or Shoutcast data, so these fields are set to empty
        // strings.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);

    }

}
