/*
 * Passes a resolved track, with the item given at construction, to the owner's showTrackInfo; for
 * errors, codes -3 and -1 store the message in lastBadHtml, and any other code is ignored.
 */
package com.ixnerio.pavdharia;

final class Audio309325_TrackLoadListener implements TrackInfoLoader.TrackLoadListener {

	final Audio309325 owner;
	final AudioItem item;

	Audio309325_TrackLoadListener(Audio309325 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		owner.showTrackInfo(item, track);
	}
	@Override
	public final void onError(String message,int errorCode) {
		switch (errorCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = message;
				break;
			}
			default: {
				break;
			}
		}
	}
}
