package com.E.L.I.lab.dev3939.andapps051;

/**
 * Bound to one Audio531850 and one AudioItem. Loaded info is forwarded together with that item.
 */
final class Audio531850TrackLoadCallback implements MetadataLoadTask.Callback {

  final Audio531850 audio;
  final AudioItem item;

  Audio531850TrackLoadCallback(Audio531850 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
    this.audio.showTrackInfoAsync(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 are stored. Any other error code is dropped.
    if (errorCode != -3 && errorCode != -1) {
      return;
    }
    this.audio.lastBadHtml = html;
  }
}
