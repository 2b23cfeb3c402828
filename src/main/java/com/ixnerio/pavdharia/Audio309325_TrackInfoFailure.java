package com.ixnerio.pavdharia;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio309325_TrackInfoFailure implements Runnable {

	final Audio309325 owner;
	
	Audio309325_TrackInfoFailure(Audio309325 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		// Only the progress dialog closes here; the track fields keep whatever they held.
		owner.removeDialog(Audio309325.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
									   Toast.LENGTH_LONG).show();
		
	}
}
