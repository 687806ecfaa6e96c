package com.E.L.I.lab.dev3939.andapps051;

/**
 * Shows the dialog with only the item's own title and description. Unlike TrackInfoDialogCallback,
 * it prepares the dialog before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
	private final Audio106110 activity;
	private final AudioItem item;
	
	ShowTrackInfoRunnable (Audio106110 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog (3);
		Audio106110.clearTrackInfoFields (this.activity);
		Audio106110.prepareTrackInfoDialog (this.activity);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio106110.applyTrackInfoViews (this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog (2);
	}
}
