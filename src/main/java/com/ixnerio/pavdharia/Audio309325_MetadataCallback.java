package com.ixnerio.pavdharia;

/**
 * Fills the track fields from the loaded metadata and opens the track info dialog.
 */
final class Audio309325_MetadataCallback implements InfoCallback {

	final Audio309325 owner;
	final AudioItem item;

	Audio309325_MetadataCallback(Audio309325 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		// The progress dialog is closed before the info dialog is shown, so both never appear
		// together.
		owner.removeDialog(Audio309325.DIALOG_GETTING_TRACK_INFO);
		owner.hideRefreshing();
		owner.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank rather than left
		// from an earlier track.
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// The shoutcast field is cleared whatever the metadata holds.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Update the matching views, if any, using the retrieved
		// metadata.
		owner.refreshTrackViews();
		// The flag is set before showDialog so the dialog sees it on creation.
		owner.showingTrackInfo = true;
		// The cache is cleared after the fields are filled and before the dialog is shown.
		owner.clearTrackInfoCache();
		owner.showDialog(Audio309325.DIALOG_TRACK_INFO);
	}
}
