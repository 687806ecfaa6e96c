/*
 * Turns a finished track lookup for one item into the fields the track info dialog reads. It
 * closes the getting-info dialog and clears the running task reference. It then fills the
 * trackInfo fields of the Audio531850 and shows DIALOG_TRACK_INFO.
 */
package com.E.L.I.lab.dev3939.andapps051;

final class Audio531850TrackLookupCallback implements TrackInfoCallback {

  final Audio531850 audio;
  final AudioItem item;

  Audio531850TrackLookupCallback(Audio531850 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  /**
   * Closes the getting-info dialog before the track info dialog is shown. Title and description
   * come from the item, not from trackInfo.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    this.audio.removeDialog(Audio531850.DIALOG_GETTING_TRACK_INFO);

    this.audio.trackInfoTask = null;
    
    this.audio.trackInfoTitle = this.item.title;    
    if (trackInfo != null) {
      this.audio.trackInfoYear = trackInfo.year;
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
    } else {
      // A null trackInfo leaves empty strings rather than nulls.
      this.audio.trackInfoYear = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
    }
    // A lookup result carries no shoutcast text, so this field is always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    // A newly shown dialog starts scrolled to the top.
    this.audio.trackInfoScrollY = 0;
    // Set before the track info dialog is shown.
    this.audio.showingTrackInfo = true;

    this.audio.trackInfoItem = null;

    this.audio.showDialog(Audio531850.DIALOG_TRACK_INFO);
  }
}
