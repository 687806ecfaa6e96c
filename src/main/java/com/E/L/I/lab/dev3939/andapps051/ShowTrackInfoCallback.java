package com.E.L.I.lab.dev3939.andapps051;

/**
 * Forwards a track result to the activity. On failure, only an HTTP error status or a page that
 * is no status page keeps the stream URL.
 */
final class ShowTrackInfoCallback implements MetadataLoadTask.Callback {
	private final Audio106110 activity;
	private final AudioItem item;
	
	ShowTrackInfoCallback (Audio106110 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded (ShoutcastInfo result) {
		this.activity.showTrackInfo (this.item, result);
	}
	
	@Override
	public final void onError (String url, int code) {
		switch (code) {
		case MetadataLoadTask.ERROR_HTTP_STATUS:
		case MetadataLoadTask.ERROR_NOT_STATUS_PAGE:
			this.activity.lastBadHtml = url;
			break;
		}
	}
}
