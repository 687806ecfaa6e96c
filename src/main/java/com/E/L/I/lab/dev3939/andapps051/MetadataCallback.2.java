package com.E.L.I.lab.dev3939.andapps051;

final class MetadataCallback implements ItemCallbacks.Callback {
    final Audio174615 outer;
    final AudioItem item;

    MetadataCallback(Audio174615 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio174615.showTrackInfo(outer, item, result);
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML; other errors are ignored.
     */
    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }
}
