package com.ixnerio.pavdharia;

/**
 * Fills the track fields from the loaded metadata and opens the track info dialog.
 */
final class Audio309325$17 implements InfoCallback {

	final Audio309325 owner;
	final AudioItem item;

	Audio309325$17(Audio309325 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 is shown, so both never appear together.
		owner.removeDialog(3);
		owner.hideRefreshing();
		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Update the matching views, if any, using the retrieved
		// metadata.
		owner.refreshTrackViews();
		// The flag is set before showDialog so the dialog sees it on creation.
		owner.showingTrackInfo = true;
		owner.clearTrackInfoCache();
		owner.showDialog(2);
	}
}
