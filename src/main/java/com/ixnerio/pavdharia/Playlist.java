/*
 * Holds a list of audio items with a current index and steps through them by place in the play
 * order, which is the shuffle order when that is valid and the item order otherwise. Builder makes
 * a list from parallel string arrays, PlaylistExpander makes one in which each podcast-type entry
 * becomes its RSS feed's episodes, and PlaylistFile writes a list as JSON text that the
 * file-taking constructor copies back. The file and the expander keep volatile states that another
 * thread can set to cancelled, and a cancelled read or expansion keeps its earlier result.
 */
package com.ixnerio.pavdharia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a list with the current one, the shuffle order and the play modes.
 */
public class Playlist {

	public enum Type {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** MANUAL is the user's next or previous; AUTOMATIC the move at a track's end. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	public String id;
	public String name;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String website;
	public String activityClassName;
	public String folder;
	/**
	 * Defaults for a list made by the package-private constructor; Builder, the expander and a
	 * file read overwrite them.
	 */
	public Type type = Type.AUTOMATIC;
	public Builder.Source source = Builder.Source.RESOURCES;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * A permutation of item indices in which entry p is the index played at place p. It counts
	 * only while isShuffled holds, which also needs its size to equal the item count, so a list
	 * that grows or shrinks after shuffling plays in item order until shuffle runs again.
	 */
	public List<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current item. setCurrentIndex accepts only valid indices, but a file read
	 * restores the saved value without a check.
	 */
	private int currentIndex = -1;

	/**
	 * Used by Builder, PlaylistFile and PlaylistExpander, which then fill the fields themselves.
	 */
	Playlist() {
	}

	/** The list read back from a file. */
	public Playlist(PlaylistFile file, Context context) {
		this();
		// A file whose read never succeeded has no playlist, which leaves the defaults: no items
		// and index -1.
		if (file.playlist != null) {
			Playlist read = file.playlist;
			id = read.id;
			name = read.name;
			title = read.title;
			description = read.description;
			artwork = read.artwork;
			author = read.author;
			website = read.website;
			activityClassName = read.activityClassName;
			folder = read.folder;
			type = read.type;
			source = read.source;
			shuffleMode = read.shuffleMode;
			repeatMode = read.repeatMode;
			// The read lists are shared, not copied.
			items = read.items;
			shuffleOrder = read.shuffleOrder;
			playerState = read.playerState;
			currentIndex = read.currentIndex;
		}
	}

	/** True when the app's tracks hold a podcast feed, which the playlist manager expands. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio309325_track_types)) {
			if (AudioItem.MediaType.fromName(type) == AudioItem.MediaType.PODCAST) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		// items is public and can be set to null, so every size-based check treats that as empty.
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null for an index out of the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored, so -1 can't be set back through here.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// The validity check keeps index -1 from matching a currentIndex of -1.
		return index == currentIndex && isValidIndex(index);
	}

	/** The same list, by id. */
	public boolean isSameAs(Playlist other) {
		// Two lists that both have a null id count as the same.
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/** Makes a new random play order. */
	public void shuffle() {
		// Rebuilt from 0..size()-1 each time, so the order always covers the present items; an
		// empty list gets an empty order.
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/** The item index at a place of the play order. */
	private int orderAt(int place) {
		// When shuffled, place must lie in 0..size()-1.
		return isShuffled() ? shuffleOrder.get(place) : place;
	}

	private int placeOf(int index) {
		// An index missing from the order, such as -1, gives place -1; in item order -1 also stays
		// -1.
		return isShuffled() ? shuffleOrder.indexOf(index) : index;
	}

	boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null &&
				shuffleOrder.size() == size();
	}

	/** Moves to the previous track of the play order, from the first to the last. */
	public void previous() {
		if (size() > 0) {
			// With order [2,0,1] and current index 0, place 1 becomes 0 and the index becomes 2;
			// from place 0 the place becomes -1 and wraps to place 2, index 1. A current index of
			// -1 also wraps to the last place.
			int place = placeOf(currentIndex) - 1;
			currentIndex = orderAt(place < 0 ? size() - 1 : place);
		}
	}

	/**
	 * Moves to the next track of the play order. At a track's end the repeat mode steers: the same
	 * track again, or past the last one back to the first, or false at the end. The user's next
	 * always wraps.
	 */
	public boolean next(AdvanceMode mode) {
		if (size() == 0) {
			return false;
		}
		// Repeat-one at a track's end keeps the current index and reports true; a manual next
		// still moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK &&
				isValidIndex(currentIndex)) {
			return true;
		}
		// A current index of -1 gives place 0, the first of the play order. With three items in
		// order, index 2, AUTOMATIC and OFF, place 3 returns false and the index stays 2; with
		// ALL_TRACKS it becomes 0.
		int place = placeOf(currentIndex) + 1;
		if (place >= size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return false;
			}
			place = 0;
		}
		currentIndex = orderAt(place);
		return true;
	}

	/**
	 * Makes a playlist from the track arrays.
	 */
	public static class Builder {

		/**
		 * Builder leaves RESOURCES; PlaylistExpander sets FEED.
		 */
		public enum Source {
			RESOURCES, FEED
		}

		public String id;
		public Source source = Source.RESOURCES;
		public Type type = Type.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context) {
		}

		/** One item an entry of the arrays; the titles, descriptions and types may be shorter. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Cleared so a second call replaces the tracks rather than adding to them.
			items.clear();
			for (int i = 0; i < files.length; i++) {
				// files sets the count; a missing title, description or type becomes "".
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.MediaType.fromName(entry(types, i))));
			}
		}

		static String entry(String[] array, int i) {
			// For example, titles of length 2 at i = 3 gives "", as does a null array.
			return array != null && i < array.length ? array[i] : "";
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.source = source;
			playlist.type = type;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			// Copied, so a later setTracks doesn't change a list already built.
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The current index stays 0, the first item, not the first place of the new
				// shuffle order.
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * A playlist as it is kept in a private file: JSON text, with the time it was written.
	 */
	public static class PlaylistFile {

		public enum FileState {
			LOADING, SAVING, SAVED, FAILED, CANCELLED
		}

		/**
		 * Volatile so that CANCELLED set on another thread is seen by the reading loop.
		 */
		public volatile FileState state = FileState.SAVED;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Null until given to the constructor or set by a successful read.
		 */
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public void write(DataOutputStream output) throws IOException {
			// The timestamp is taken when writing, not when the list changed.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				// A null field leaves its key out, and text reads an absent key back as null.
				json.put("name", playlist.name);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("artwork", playlist.artwork);
				json.put("author", playlist.author);
				json.put("website", playlist.website);
				json.put("activityClassName", playlist.activityClassName);
				json.put("folder", playlist.folder);
				// Enums are stored by name and read with valueOf, so renaming a constant makes
				// older files fail to load.
				json.put("type", playlist.type.name());
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("currentIndex", playlist.currentIndex);
				// Left out when null; read uses optJSONArray, so it comes back null.
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("mediaType", item.mediaType.name());
					entry.put("album", item.album);
					entry.put("artist", item.artist);
					entry.put("year", item.year);
					items.put(entry);
				}
				json.put("items", items);
				// The stream is neither flushed nor closed here; the caller owns it.
				output.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				// Wrapped so that callers handle a single exception type.
				throw new IOException(e);
			}
		}

		/** Reads the named private file; FileNotFoundException when there is none. */
		public void read(Context context, String filename) throws IOException {
			state = FileState.LOADING;
			InputStream input = context.openFileInput(filename);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked after each chunk, so a cancel stops the read within one
				// buffer.
				while ((count = input.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
				if (isCancelled()) {
					// Returns with the state CANCELLED and the earlier playlist untouched; finally
					// still closes the stream.
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// Fields go into a fresh list and playlist is replaced only after everything has
				// parsed, so a failure partway keeps the earlier one.
				Playlist read = new Playlist();
				timestamp = json.getLong("timestamp");
				read.id = text(json, "id");
				read.name = text(json, "name");
				read.title = text(json, "title");
				read.description = text(json, "description");
				read.artwork = text(json, "artwork");
				read.author = text(json, "author");
				read.website = text(json, "website");
				read.activityClassName = text(json, "activityClassName");
				read.folder = text(json, "folder");
				// An unknown name throws IllegalArgumentException, caught below with the JSON
				// errors.
				read.type = Type.valueOf(json.getString("type"));
				read.source = Builder.Source.valueOf(json.getString("source"));
				read.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				read.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				read.playerState = AudioService.State.valueOf(json.getString("playerState"));
				JSONArray order = json.optJSONArray("shuffleOrder");
				if (order != null) {
					read.shuffleOrder = new ArrayList<Integer>();
					for (int i = 0; i < order.length(); i++) {
						read.shuffleOrder.add(order.getInt(i));
					}
				}
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
							text(entry, "description"),
							AudioItem.MediaType.valueOf(entry.getString("mediaType")));
					item.album = text(entry, "album");
					item.artist = text(entry, "artist");
					item.year = text(entry, "year");
					read.items.add(item);
				}
				// Read without a range check; setCurrentIndex would have refused an invalid value.
				read.currentIndex = json.getInt("currentIndex");
				playlist = read;
				state = FileState.SAVED;
			} catch (JSONException | IllegalArgumentException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			} finally {
				input.close();
			}
		}

		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true for a missing key as well as a JSON null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}

	/**
	 * Turns the track arrays into a playlist, each podcast feed into its episodes.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			PENDING, EXPANDING, EXPANDED, CANCELLED
		}

		/**
		 * Volatile so that cancel, called from another thread, is seen between feed fetches.
		 */
		public volatile ExpanderState state = ExpanderState.PENDING;
		public String description;
		public String artwork;
		public String author;
		public String website;
		private final String id;
		private final String title;
		/**
		 * Null until an expansion completes.
		 */
		private Playlist playlist;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/** The expanded list, or null when the expansion was cancelled. */
		public Playlist getPlaylist() {
			return playlist;
		}

		/** Fetches each feed over the network: run it off the main thread. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// An expander cancelled before it starts builds nothing.
			if (isCancelled()) {
				return this;
			}
			state = ExpanderState.EXPANDING;
			Playlist expanded = new Playlist();
			expanded.id = id;
			expanded.title = title;
			expanded.description = description;
			expanded.artwork = artwork;
			expanded.author = author;
			expanded.website = website;
			expanded.source = Builder.Source.FEED;
			for (int i = 0; i < files.length; i++) {
				// Checked before each entry, so a cancel takes effect between fetches, never
				// during one.
				if (isCancelled()) {
					return this;
				}
				// The entry's type, not its file, decides whether it is a feed.
				AudioItem.MediaType type = AudioItem.MediaType.fromName(Builder.entry(types, i));
				if (type == AudioItem.MediaType.PODCAST) {
					// Episodes are appended in feed order; a feed that fails adds none.
					expanded.items.addAll(readFeed(files[i]));
				} else {
					expanded.items.add(new AudioItem(files[i], Builder.entry(titles, i),
							Builder.entry(descriptions, i), type));
				}
			}
			// A cancel during the last fetch still discards the result.
			if (isCancelled()) {
				return this;
			}
			expanded.currentIndex = expanded.items.isEmpty() ? -1 : 0;
			playlist = expanded;
			// State is written after playlist, so a thread that reads the volatile state as
			// EXPANDED also sees the list.
			state = ExpanderState.EXPANDED;
			return this;
		}

		/** The episodes of an RSS feed: each item's enclosure; none when it can't be read. */
		static List<AudioItem> readFeed(String feedUrl) {
			List<AudioItem> episodes = new ArrayList<AudioItem>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				// Both limits are 15 seconds.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// Any answer other than 200 gives no episodes.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return episodes;
				}
				XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
				// A null encoding lets the parser take it from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				String uri = null, itemTitle = null, itemDescription = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
						event = parser.next()) {
					// getName is null for text events, which the equals calls tolerate.
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// Cleared at each item so a missing tag doesn't inherit the previous
							// item's value.
							uri = itemTitle = itemDescription = null;
						} else if (inItem && "title".equals(tag)) {
							// Only titles inside an item count, so the channel's own title is
							// skipped.
							itemTitle = parser.nextText();
						} else if (inItem && "description".equals(tag)) {
							itemDescription = parser.nextText();
						} else if (inItem && "enclosure".equals(tag)) {
							uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// An item without an enclosure URL is dropped; its title and description
						// may be null.
						if (uri != null) {
							episodes.add(new AudioItem(uri, itemTitle, itemDescription,
									AudioItem.MediaType.AUDIO));
						}
					}
				}
			} catch (Exception e) {
				// A feed that can't be read or isn't RSS adds no episodes.
				episodes.clear();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return episodes;
		}
	}
}
