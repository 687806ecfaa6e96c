package com.E.L.I.lab.dev3939.andapps051;

/**
 * Passes fetch results for one item to its owner. Errors only record the response text.
 */
final class MetadataCallback implements ShoutcastInfoFetcher.Callback {
    final Audio174432 owner;
    final AudioItem item;
    MetadataCallback(Audio174432 theOwner, AudioItem theItem) {
        owner = theOwner;
        item = theItem;
    }
    @Override
    public final void onInfo(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String hex, int errorCode) {
        // only these two error codes keep the response
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave whatever an earlier error stored.
            owner.lastBadHtml = hex;
        }
    }
}
