package com.E.L.I.lab.dev3939.andapps051;

/**
 * Forwards a track result to the activity. On failure, only codes -3 and -1 keep the stream
 * URL.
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
		case -3:
		case -1:
			this.activity.lastBadHtml = url;
			break;
		}
	}
}
