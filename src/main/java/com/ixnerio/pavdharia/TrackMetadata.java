package com.ixnerio.pavdharia;

/**
 * The tags of a track.
 */
public class TrackMetadata {
	/**
	 * Each field is null when the track lacks that tag.
	 */
	public String artist;
	public String album;
	public String year;
}
