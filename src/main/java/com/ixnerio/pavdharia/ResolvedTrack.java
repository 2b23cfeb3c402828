package com.ixnerio.pavdharia;

/**
 * What TrackInfoLoader resolved: the song playing now.
 */
public class ResolvedTrack {
	/**
	 * Everything after the sixth comma of the status page, commas included.
	 */
	public final String title;

	public ResolvedTrack(String title) {
		this.title = title;
	}
}
