/*
 * Runnable that closes the progress dialog, then opens the track info dialog using only the
 * AudioItem's title and description, with every other field blank.
 */
package com.E.L.I.lab.dev3939.andapps051;

final class Audio531850TrackInfoFallback implements Runnable {

  final Audio531850 audio;
  final AudioItem item;

  Audio531850TrackInfoFallback(Audio531850 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {

    this.audio.removeDialog(Audio531850.DIALOG_GETTING_TRACK_INFO);

    // Task and item are cleared so the lookup no longer counts as pending.
    this.audio.trackInfoTask = null;

    this.audio.trackInfoItem = null;
            
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoYear = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    // Scrolling restarts at zero, the top of the new text.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // All info fields are filled before the track info dialog is shown.
    this.audio.showDialog(Audio531850.DIALOG_TRACK_INFO);
  }
}
