package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoDialogCallback implements InfoCallback {
	private final Audio106110 parent;
	private final AudioItem itemPassed;
	
	TrackInfoDialogCallback (Audio106110 activity, AudioItem item) {
		parent = activity;
		itemPassed = item;
	}
	
	/**
	 * Dialog 3 is removed before dialog 2 is shown. The fields are cleared, filled and applied to
	 * the views before showingTrackInfo is set.
	 */
	@Override
	public final void onTrackInfo (TrackInfo info) {
		parent.removeDialog (3);
		Audio106110.clearTrackInfoFields (parent);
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
		Audio106110.applyTrackInfoViews (parent);
		parent.showingTrackInfo = true;
		Audio106110.prepareTrackInfoDialog (parent);
		parent.showDialog (2);
	}
}
