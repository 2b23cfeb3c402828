package com.ixnerio.pavdharia;

import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread.
 */
public class MetadataTask extends AsyncTask<Void, Void, TrackMetadata> {
	@Override
	protected TrackMetadata doInBackground(Void... params) {
		return null;
	}
}
