package com.E.L.I.lab.dev3939.andapps051;

/**
 * Shows the dialog when no lookup result is available. Artist, album, year and Shoutcast are
 * always empty.
 */
final class Audio104415TrackInfoFallback implements Runnable {
  final Audio104415 owner;
  final AudioItem item;

  /**
   * Constructor.
   *
   * @param owner the player activity that the callback belongs to
   * @param item  information about the track to be looked-up
   */
  Audio104415TrackInfoFallback(final Audio104415 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the track information dialog with only the item's title and
   * description.
   */
  @Override
  public final void run() {
    owner.removeDialog(Audio104415.GETTING_TRACK_INFO_DIALOG);

    // Here the dialog is prepared before the fields are filled, the reverse of the lookup
    // callback's order.
    owner.trackInfoScrollY = 0;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(Audio104415.TRACK_INFO_DIALOG);
  }
}
