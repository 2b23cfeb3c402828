package com.ixnerio.pavdharia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/** What a track is, from the track types array. */
	public enum MediaType {
		AUDIO, SHOUTCAST, PODCAST;

		public boolean isLiveStream() {
			// Only SHOUTCAST counts as live; the player neither saves nor restores a position for
			// it.
			return this == SHOUTCAST;
		}

		/** The type named in the track types array; AUDIO for any other name. */
		public static MediaType fromName(String name) {
			// Matching ignores case; a null or unknown name falls through to AUDIO.
			for (MediaType type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return AUDIO;
		}
	}

	public String title;
	public String uri;
	public String album;
	public String artist;
	public String year;
	public String description;
	public MediaType mediaType = MediaType.AUDIO;

	public AudioItem(String uri, String title, String description, MediaType mediaType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.mediaType = mediaType;
	}

	/** True for a track on a server, false for one that ships with the app. */
	public boolean isRemote() {
		// Anything else, including a null URI, is treated as a track shipped with the app.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Only a track on a server can be downloaded into the cache. */
	public boolean isCacheable() {
		return isRemote();
	}

	/** Two items are equal when they name the same track. */
	public static boolean equal(AudioItem a, AudioItem b) {
		// URI and title must both match; description, type and the other fields are ignored, and
		// two nulls count as equal.
		return a == b || (a != null && b != null && ObjectUtils.equal(a.uri, b.uri) &&
				ObjectUtils.equal(a.title, b.title));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AudioItem && equal(this, (AudioItem) o);
	}

	@Override
	public int hashCode() {
		// Hashes only the URI, which equal items share, so equals and hashCode agree.
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(mediaType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, matching the write order: URI, title,
			// description, type.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					MediaType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
