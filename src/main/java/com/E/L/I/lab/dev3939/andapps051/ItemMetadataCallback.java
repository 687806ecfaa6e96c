package com.E.L.I.lab.dev3939.andapps051;

/**
 * Passes metadata results for one item back to the Audio105775 instance.
 */
final class ItemMetadataCallback implements MetadataLoadTask.Callback {

    final Audio105775 outer;
    final AudioItem item;

    ItemMetadataCallback(final Audio105775 outerClassInstance,
                         final AudioItem item) {

        this.outer = outerClassInstance;
        this.item = item;

    }

    @Override
    public final void onInfoLoaded(final ShoutcastInfo info) {

        this.outer.showTrackInfo(this.item, info);

    }

    @Override
    public final void onError(final String url, final int errorCode) {

        // Only an HTTP error status or a page that is no status page keeps the stream URL. Other
        // errors are dropped.
        if (errorCode == MetadataLoadTask.ERROR_HTTP_STATUS || errorCode == MetadataLoadTask.ERROR_NOT_STATUS_PAGE) {

            this.outer.lastBadHtml = url;

        }

    }

}
