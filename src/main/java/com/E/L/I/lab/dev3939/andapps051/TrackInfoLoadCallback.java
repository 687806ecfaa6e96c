package com.E.L.I.lab.dev3939.andapps051;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio104405 owner;
	final AudioItem item;

	TrackInfoLoadCallback(final Audio104405 owner, final AudioItem audioItem) {
		this.owner = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo result) {
		owner.removeDialog(3);
		owner.cancelGetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blanked. Title and
		// description always come from the item itself.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateYouTubeButton();
		owner.showDialog(2);
	}
}
