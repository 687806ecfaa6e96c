package com.E.L.I.lab.dev3939.andapps051;

/**
 * Turns a lookup result into the track information dialog for one item.
 */
final class Audio104415TrackLookupCallback implements TrackInfoCallback {
  final Audio104415 owner;
  final AudioItem item;

  /**
   * Constructor.
   *
   * @param owner the player activity that the callback belongs to
   * @param item  information about the track to be looked-up
   */
  Audio104415TrackLookupCallback(final Audio104415 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Callback passed to track information retriever.
   * Fills the track information fields from the lookup result, leaving
   * artist, album and year empty when there is none, and shows the track
   * information dialog.
   *
   * @param trackInfo the looked-up track information, or null
   */
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    owner.removeDialog(Audio104415.GETTING_TRACK_INFO_DIALOG);
    // The lookup is over: no task is left to cancel and no pending item to save. Every field is
    // then assigned again below.
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;

    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      // A null result still shows the dialog, with these three fields empty.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    // The lookup result never fills the Shoutcast field, so it is always empty here.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(Audio104415.TRACK_INFO_DIALOG);
  }
}
