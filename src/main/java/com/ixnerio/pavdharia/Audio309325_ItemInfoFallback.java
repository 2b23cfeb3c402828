/*
 * Runnable that closes the progress dialog, fills the owner's track fields from the item's title
 * and description with the others empty, refreshes the views and opens the track-info dialog.
 */
package com.ixnerio.pavdharia;

final class Audio309325_ItemInfoFallback implements Runnable {

	final Audio309325 owner;
	final AudioItem item;
	
	Audio309325_ItemInfoFallback(Audio309325 _owner,AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio309325.DIALOG_GETTING_TRACK_INFO);
		owner.hideRefreshing();
		owner.clearTrackInfoCache();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Update the matching views, if any.
		owner.refreshTrackViews();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio309325.DIALOG_TRACK_INFO);
	}
}
