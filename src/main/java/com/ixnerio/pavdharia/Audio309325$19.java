package com.ixnerio.pavdharia;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio309325$19 implements Runnable {

	final Audio309325 owner;
	
	Audio309325$19(Audio309325 _owner) {
		owner = _owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
									   Toast.LENGTH_LONG).show();
		
	}
}
