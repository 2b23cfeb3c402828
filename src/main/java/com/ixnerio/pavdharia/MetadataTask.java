package com.ixnerio.pavdharia;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's tags off the main thread: a bundled track by its android.resource URI, a
 * downloaded one by its file's URI. The callback gets null when the track can't be read.
 */
public class MetadataTask extends AsyncTask<Uri, Void, TrackMetadata> {

	private final Context context;
	private final InfoCallback callback;

	public MetadataTask(Context context, InfoCallback callback) {
		// The application's context, so that a running task holds no screen.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(Uri... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		TrackMetadata metadata = new TrackMetadata();
		try {
			// Only the first URI is read; a source that can't be opened throws, and the callback
			// then gets null.
			retriever.setDataSource(context, uris[0]);
			// Each tag is null when the track doesn't carry it.
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} catch (RuntimeException e) {
			metadata = null;
		}
		// Released on both paths, also after a failed read.
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to read from it.
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onInfoLoaded(metadata);
	}
}
