/*
 * Runs load, expand, save and cancel requests for playlists one at a time on the IntentService
 * worker thread. Each step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can poll it through readStatus and the is... helpers. Results go out as
 * broadcasts, and a loaded or expanded playlist is kept in a static field that a later save or
 * expand reads. A cancel intent is handled in onStartCommand on the main thread while another
 * request may still be running, so it marks the file or expander held in the volatile fields and
 * stops the service.
 */
package com.ixnerio.pavdharia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ixnerio.pavdharia.Playlist.PlaylistExpander;
import com.ixnerio.pavdharia.Playlist.PlaylistExpander.ExpanderState;
import com.ixnerio.pavdharia.Playlist.PlaylistFile;
import com.ixnerio.pavdharia.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio309325_PlaylistManager extends IntentService {
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and expander in progress are kept so that onStartCommand and onDestroy can cancel
	 * them from the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent in onStartCommand, and checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	/** The playlist currently held in memory. */
	private static Playlist currentPlaylist;
	
	/** Playlists can be loaded, saved or expanded. */
	public static final String
			BROADCAST_PLAYLIST_LOADED =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_EXPANDED =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			ACTION_LOAD =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.action.LOAD",
			ACTION_SAVE =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.action.SAVE",
			ACTION_EXPAND =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.action.EXPAND",
			ACTION_CANCEL =
	    			"com.ixnerio.pavdharia.Audio309325.PlaylistManager.action.CANCEL",
			BROADCAST_ERROR =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager.broadcast.ERROR";
	
	/** Extras passed with the actions and broadcasts. */
	public static final String
			EXTRA_FILENAME =
					"com.ixnerio.pavdharia.PlaylistManager.extra.FILENAME",
			EXTRA_FILES_RES_ID =
					"com.ixnerio.pavdharia.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID =
					"com.ixnerio.pavdharia.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING =
					"com.ixnerio.pavdharia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_TRACK_TYPES_RES_ID =
					"com.ixnerio.pavdharia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID =
					"com.ixnerio.pavdharia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_MAX_AGE_MILLISECONDS =
					"com.ixnerio.pavdharia.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_STATUS =
					"com.ixnerio.pavdharia.PlaylistManager.extra.STATUS",
			EXTRA_PLAYLIST_ID =
					"com.ixnerio.pavdharia.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREFERENCES_NAME =
					"com.ixnerio.pavdharia.Audio309325.PlaylistManager", 
			                    STATUS = "STATUS";
	
	/**
	 * Creates an IntentService
	 */
	public Audio309325_PlaylistManager() {
		super("Audio309325_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file. Returns null if the file could not be
	 * read, the load was cancelled, or the file is older than maxAge.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A maxAge of zero or less disables the age check; otherwise, for example, a current time
		// of 10,000, a file timestamp of 4,000 and a maxAge of 5,000 give an age of 6,000, so the
		// status becomes STALE and null is returned. A timestamp in the future gives a negative
		// age and is also STALE.
		long currentTime;
		Playlist playlist = null;
		this.playlistFile = new PlaylistFile();
		// A failed read leaves the playlist null and the status ERROR_LOADING.
		if (playlistFile != null) {
			try {
				currentTime = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled read sets no status here, so it stays as the caller left it and null
				// is returned.
				if ( !playlistFile.isCancelled() &&
						playlistFile.state != FileState.FAILED) {
					long age = currentTime - playlistFile.timestamp;
					if (maxAge <= 0 ||
								((age >= 0) && (age <= maxAge))) {
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.state == FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the last status stored in the preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// The stored string must be a PlaylistStatus constant name, because valueOf throws
			// otherwise.
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to a private file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, and nothing is written.
		if (playlist == null || filename == null ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that a cancel or onDestroy during the save can reach it.
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.state = FileState.SAVING;
					DataOutputStream output = null;
					try {
						// openFileOutput in private mode writes to the app's own files directory
						// and replaces any existing file of that name.
						output = new DataOutputStream(
									new BufferedOutputStream(
												openFileOutput(filename, Context.MODE_PRIVATE)));
						playlistFile.write(output);
						playlistFile.state = FileState.SAVED;
					} catch (IOException e) {
						playlistFile.state = FileState.FAILED;
						// The state is marked FAILED before rethrowing, so the outer catch reports
						// ERROR_SAVING.
						throw e;
					} finally {
						if (output != null) {
							try {
								output.flush();
							} catch (IOException e) {
								throw e;
							} finally {
								// Closed even when the flush fails, so the file is released.
								output.close();
							}
						}
					}
					// Reached only after the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of the PlaylistManager.
	 * 
	 * @param _status
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so once this returns, readStatus in another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so that receivers can tell which kind of failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus newStatus = readStatus(ctx);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expansion.
		return newStatus == PlaylistStatus.LOADING ||
				newStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus newStatus = readStatus(ctx);
		return newStatus == PlaylistStatus.SAVING ||
				newStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// The file is marked cancelled only when no save is running, so a save in progress is left
		// to finish; a pending or running expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.state == FileState.LOADING) ||
						(playlistFile.state == FileState.SAVING)) {
					playlistFile.state = FileState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.state == ExpanderState.PENDING) ||
					(playlistExpander.state == ExpanderState.EXPANDING)) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even an invalid request
				// briefly shows as loading.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge =
						 intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
									86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Report a cancellation instead of the result if the
					// service or one of its tasks was cancelled.
					if(cancelled ||
							(playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist in memory for later requests.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// The status extra explains why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				final int filesResource;
				final int descriptionsResource, titlesResource, trackTypesResource;
				final String filename;
				final boolean saveFile;
				final Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				// Use a local copy to avoid concurrency problems if an object
				// reference is deleted in another thread during execution.
				final Playlist currentPlaylistCopy = currentPlaylist;
				String expandedPlaylistId = null;
				
				// Without a playlist in memory the expansion fails with ERROR_EXPANDING and no
				// playlist id.
				if(currentPlaylistCopy != null) {
					expandedPlaylistId = currentPlaylistCopy.id;
					// Each resource id defaults to 0 when its extra is absent.
					filesResource =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResource =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResource =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResource =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					saveFile =
							(!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistCopy.id);
						playlist = null;
					} else if(currentPlaylistCopy != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expand runs so that a cancel arriving
							// meanwhile can stop it.
							playlistExpander = new PlaylistExpander(
									currentPlaylistCopy.id,
									currentPlaylistCopy.title );
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResource);
								String[] titles = res.getStringArray(titlesResource);
								String[] descriptions = res.getStringArray(descriptionsResource);
								String[] trackTypes = res.getStringArray(trackTypesResource);
								// Carry the playlist's properties over to the expanded playlist.
								playlistExpander.description = currentPlaylistCopy.description;
								playlistExpander.artwork = currentPlaylistCopy.artwork;
								playlistExpander.author = currentPlaylistCopy.author;
								playlistExpander.website = currentPlaylistCopy.website;
								playlist = playlistExpander.
									expand(files, titles, descriptions, trackTypes).getPlaylist();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Do not broadcast if this was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist in memory for later requests.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
							if (saveFile) {
								// Save without using another service.
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, except when it rejects its input at once.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel was already applied in onStartCommand; this intent only passes
				// through the queue.
				; // Do not do anything
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can reach a request that is
		// being handled on the worker thread; stopSelf then leads to onDestroy.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = FileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The superclass queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
