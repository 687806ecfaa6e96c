package com.E.L.I.lab.dev3939.andapps051;

final class Audio531850$17 implements TrackInfoCallback {

  final Audio531850 audio;
  final AudioItem item;

  Audio531850$17(Audio531850 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  /**
   * Closes dialog 3 before dialog 2 is shown. Comment and source come from the item, not from
   * trackInfo.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    this.audio.removeDialog(3);

    Audio531850.access$5300(this.audio);
    
    this.audio.infoName = this.item.name;    
    if (trackInfo != null) {
      this.audio.infoTitle = trackInfo.title;
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
    } else {
      // A null trackInfo leaves empty strings rather than nulls.
      this.audio.infoTitle = "";
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
    }
    this.audio.infoComment = "";
    this.audio.infoSource = this.item.source;
    
    Audio531850.access$5100(this.audio);
    // Set before showDialog(2).
    this.audio.infoDialogShown = true;

    Audio531850.access$5500(this.audio);

    this.audio.showDialog(2);
  }
}
