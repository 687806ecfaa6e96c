package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoDialogCallback implements TrackInfoCallback {
	private final Audio106110 parent;
	private final AudioItem itemPassed;
	
	TrackInfoDialogCallback (Audio106110 activity, AudioItem item) {
		parent = activity;
		itemPassed = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. The running task is cleared, the fields filled
	 * and the scroll offset reset before showingTrackInfo is set.
	 */
	@Override
	public final void onTrackInfo (TrackInfo info) {
		parent.removeDialog (3);
		parent.currentTask = null;
		parent.trackInfoTitle = itemPassed.title;
		// With null info, artist, album and year are left empty rather than null.
		if (info != null) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = this.itemPassed.description;
		parent.trackInfoScrollY = 0;
		parent.showingTrackInfo = true;
		parent.pendingItem = null;
		parent.showDialog (2);
	}
}
