/*
 * Removes dialog 3, then fills the owner's track-info fields from the audio item alone, keeping
 * its title and description, blanking artist, album, year and shoutcast, resetting the scroll to
 * 0, and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoFallbackTask implements Runnable {
	final Audio104405 owner;
	final AudioItem item;

	TrackInfoFallbackTask(final Audio104405 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
