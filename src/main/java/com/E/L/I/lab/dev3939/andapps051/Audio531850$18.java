package com.E.L.I.lab.dev3939.andapps051;

final class Audio531850$18 implements Runnable {

  final Audio531850 audio;
  final AudioItem item;

  Audio531850$18(Audio531850 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {

    this.audio.removeDialog(3);

    Audio531850.access$5300(this.audio);

    Audio531850.access$5500(this.audio);
            
    this.audio.infoName = this.item.name;
    this.audio.infoTitle = "";
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoComment = "";
    this.audio.infoSource = this.item.source;
    
    Audio531850.access$5100(this.audio);
    this.audio.infoDialogShown = true;
    // All info fields are filled before dialog 2 is shown.
    this.audio.showDialog(2);
  }
}
