package com.E.L.I.lab.dev3939.andapps051;

/**
 * Shows the dialog when no lookup result is available. Artist, album, year and Shoutcast are
 * always empty.
 */
final class Audio105502TrackInfoFallback implements Runnable {
  final Audio105502 owner;
  final AudioItem item;

  /**
   * Constructor.
   *
   * @param owner the player activity that the callback belongs to
   * @param item  information about the track to be looked-up
   */
  Audio105502TrackInfoFallback(final Audio105502 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Shows the track information dialog with only the item's title and
   * description.
   */
  @Override
  public final void run() {
    owner.removeDialog(3);  // looking-up dialog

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
    owner.showDialog(2);  // track information dialog
  }
}
