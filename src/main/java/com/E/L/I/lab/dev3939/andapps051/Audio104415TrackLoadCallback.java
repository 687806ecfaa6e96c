package com.E.L.I.lab.dev3939.andapps051;

/**
 * Forwards the metadata loader's results to the player activity for the one item it was built
 * with.
 */
final class Audio104415TrackLoadCallback implements MetadataLoadTask.Callback {
  final Audio104415 owner;
  final AudioItem item;

  /**
   * Constructor.
   *
   * @param owner the player activity that the callback belongs to
   * @param item  information about the track to be looked-up
   */
  Audio104415TrackLoadCallback(final Audio104415 owner, final AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Callback passed to track information loader.
   * Shows the loaded track information for the item.
   *
   * @param info the loaded track information
   */
  @Override
  public final void onInfoLoaded(final ShoutcastInfo info) {
    owner.showTrackInfo(item, info);
  }

  /**
   * Callback passed to track information loader.
   * Keeps the returned page as the last bad HTML when the load failed
   * with status -3 or -1.
   *
   * @param url      the stream URL whose status page failed
   * @param status   reason for getting called by the task
   */
  @Override
  public final void onError(final String url, final int status) {
    // Only an HTTP error status or a page that is no status page keeps the URL. Any other status
    // is ignored and leaves lastBadHtml as it was.
    switch (status) {
      case MetadataLoadTask.ERROR_HTTP_STATUS:
      case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
        owner.lastBadHtml = url;
        break;
    }
  }
}
