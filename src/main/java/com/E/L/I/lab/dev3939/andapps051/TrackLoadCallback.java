package com.E.L.I.lab.dev3939.andapps051;

final class TrackLoadCallback implements MetadataLoadTask.Callback {
	final Audio104405 owner;
	final AudioItem item;

	TrackLoadCallback(final Audio104405 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		owner.showShoutcastInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 store the stream URL. Any other error leaves lastBadHtml
		// unchanged.
		if ((errorCode == -3) || (errorCode == -1)) {
			owner.lastBadHtml = url;
		}
	}
}
