package com.ixnerio.pavdharia;

/**
 * Receives the tags MetadataTask read.
 */
public interface InfoCallback {
	/**
	 * Runs on the main thread; metadata is null when the track couldn't be read.
	 */
	void onInfoLoaded(TrackMetadata metadata);
}
