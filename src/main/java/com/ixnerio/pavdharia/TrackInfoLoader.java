package com.ixnerio.pavdharia;

/**
 * Resolves the song playing now on a live SHOUTcast stream.
 */
public class TrackInfoLoader {

	public interface TrackLoadListener {
		void onTrackResolved(ResolvedTrack track);

		void onError(String message, int errorCode);
	}
}
