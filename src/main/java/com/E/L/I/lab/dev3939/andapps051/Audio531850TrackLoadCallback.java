/*
 * Routes the result of a metadata load for one track back to its Audio531850. Loaded info goes on
 * to showTrackInfoAsync together with the bound item. Only two error codes have an effect: they
 * record the failing URL in lastBadHtml.
 */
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
  public final void onError(String url, int errorCode) {
    // Only an HTTP error status or a page that is no status page stores the URL. Any other error
    // code is dropped.
    if (errorCode != MetadataLoadTask.ERROR_HTTP_STATUS && errorCode != MetadataLoadTask.ERROR_NOT_STATUS_PAGE) {
      return;
    }
    // This overwrites any earlier URL, so only the latest such failure is kept.
    this.audio.lastBadHtml = url;
  }
}
