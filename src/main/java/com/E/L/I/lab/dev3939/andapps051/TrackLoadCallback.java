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
		// Only an HTTP error status or a page that is no status page stores the stream URL. Any
		// other error leaves lastBadHtml unchanged.
		if ((errorCode == MetadataLoadTask.ERROR_HTTP_STATUS) || (errorCode == MetadataLoadTask.ERROR_NOT_STATUS_PAGE)) {
			owner.lastBadHtml = url;
		}
	}
}
