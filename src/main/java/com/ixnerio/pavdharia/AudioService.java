package com.ixnerio.pavdharia;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

/**
 * The player service: plays the playlist's items with a MediaPlayer. It is started, so that
 * playback outlives the screen, and bound, so that the screen can read and steer it.
 */
public class AudioService extends Service {

  public enum State {
    Stopped, Preparing, Playing, Paused
  }

  /** Sent on each change of the player's state. */
  static final String BROADCAST_STATE = "com.ixnerio.pavdharia.AudioService.broadcast.STATE_CHANGED";
  /** With a state broadcast: the track that could not be played. */
  static final String EXTRA_ERROR = "com.ixnerio.pavdharia.extra.ERROR";
  static final String EXTRA_TRACK_INDEX = "com.ixnerio.pavdharia.extra.TRACK_INDEX";

  static final String ACTION_PLAY = "com.ixnerio.pavdharia.AudioService.action.PLAY";
  static final String ACTION_PAUSE = "com.ixnerio.pavdharia.AudioService.action.PAUSE";
  static final String ACTION_STOP = "com.ixnerio.pavdharia.AudioService.action.STOP";
  static final String ACTION_NEXT = "com.ixnerio.pavdharia.AudioService.action.NEXT";
  static final String ACTION_PREVIOUS = "com.ixnerio.pavdharia.AudioService.action.PREVIOUS";

  /**
   * Up to 3 retries, 1000 ms apart, so a track is given up after its fourth failed prepare.
   */
  static final int MAX_RETRIES = 3;
  static final int RETRY_DELAY = 1000;

  int retryCount;
  MediaPlayer player;
  private State state = State.Stopped;
  private Playlist playlist;
  // The track the player holds, which outlives a change of the list.
  private AudioItem item;
  /**
   * True while a retry waits on the handler; cleared whenever that retry runs or is dropped.
   */
  private boolean preparePending;
  private AudioCacheService cache;
  private final Handler handler = new Handler();
  /**
   * Unlike play, this keeps retryCount, so retries add up toward MAX_RETRIES.
   */
  private final Runnable retry = () -> {
    preparePending = false;
    prepare();
  };

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // Until the cache service is bound, cache is null: no position is read or saved and no
      // downloaded file is used.
      cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cache = null;
    }
  };

  @Override
  public void onCreate() {
    super.onCreate();
    bindService(new Intent(this, AudioCacheService.class), cacheConnection,
        Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onDestroy() {
    // The pending retry goes first so it can't prepare a released player; the position is saved
    // before release because leaveTrack reads the player.
    handler.removeCallbacks(retry);
    leaveTrack();
    if (player != null) {
      player.release();
      player = null;
    }
    unbindService(cacheConnection);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A bare start, as the screen's, only keeps the service alive.
    String action = intent != null ? intent.getAction() : null;
    // Without a playlist no action can be served, so the start is ignored.
    if (action == null || playlist == null) {
      return START_NOT_STICKY;
    }
    switch (action) {
      case ACTION_PLAY:
        // With no index extra, the list's current track plays.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        playlist.setCurrentIndex(index);
        // The same track, paused, goes on where it was.
        if (state == State.Paused && AudioItem.equal(item, playlist.getItem(index))) {
          resume();
        } else {
          play();
        }
        break;
      case ACTION_PAUSE:
        if (state == State.Playing) {
          player.pause();
          // The position is kept on pause, so it survives the service ending while paused.
          saveProgress(player.getCurrentPosition());
          setState(State.Paused, null);
        } else if (state == State.Paused) {
          resume();
        }
        break;
      case ACTION_STOP:
        stop(null);
        break;
      case ACTION_NEXT:
      case ACTION_PREVIOUS:
        if (ACTION_NEXT.equals(action)) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
        } else {
          playlist.previous();
        }
        // A playing player plays the new track; a paused or stopped one stops there.
        if (state == State.Playing || state == State.Preparing) {
          play();
        } else {
          stop(null);
        }
        break;
      default:
        break;
    }
    return START_NOT_STICKY;
  }

  private void resume() {
    player.start();
    setState(State.Playing, null);
  }

  /** Plays the playlist's current track from the start, or from its saved position. */
  private void play() {
    // The old track's position is saved while item still names it; setting the new item first
    // would file it under the wrong URI.
    leaveTrack();
    item = playlist.getItem(playlist.getCurrentIndex());
    // A new track gets a fresh set of retries.
    retryCount = 0;
    prepare();
  }

  private void prepare() {
    handler.removeCallbacks(retry);
    preparePending = false;
    // A list with no current track stops instead of preparing.
    if (item == null) {
      stop(null);
      return;
    }
    // One player is reused; reset returns it to idle so a new data source can be set.
    if (player == null) {
      player = new MediaPlayer();
      player.setOnPreparedListener(mp -> onPrepared());
      player.setOnCompletionListener(mp -> onCompletion());
      player.setOnErrorListener((mp, what, extra) -> onError());
    } else {
      player.reset();
    }
    setState(State.Preparing, null);
    try {
      // A downloaded copy is used only if its file still exists; otherwise a remote URI streams
      // and any other goes through the content resolver.
      String file = cache != null && cache.isDownloaded(item.uri) ?
          cache.getFilePath(item.uri) : "";
      if (file.length() > 0 && new File(file).exists()) {
        player.setDataSource(file);
      } else if (item.isRemote()) {
        player.setDataSource(item.uri);
      } else {
        player.setDataSource(this, Uri.parse(item.uri));
      }
      player.prepareAsync();
    } catch (Exception e) {
      // Any failure to set the source or start preparing counts as a failed prepare and is
      // retried.
      onError();
    }
  }

  private void onPrepared() {
    // Live streams always start fresh; other tracks resume from their saved position.
    int saved = cache != null && !item.mediaType.isLiveStream() ?
        cache.getItem(item.uri).getProgress() : 0;
    // A saved position at or past the end is ignored, so the track starts over instead of ending
    // at once.
    if (saved > 0 && saved < player.getDuration()) {
      player.seekTo(saved);
    }
    player.start();
    setState(State.Playing, null);
  }

  private void onCompletion() {
    // A finished track starts from the beginning next time; its end is no position to keep.
    saveProgress(0);
    // Cleared first so that leaveTrack, in play or stop, can't overwrite the 0 just saved with the
    // end position.
    item = null;
    if (playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
      play();
    } else {
      stop(null);
    }
  }

  /** A failed prepare is tried again a few times, after a pause, and then reported. */
  private boolean onError() {
    if (retryCount < MAX_RETRIES) {
      retryCount++;
      preparePending = true;
      handler.postDelayed(retry, RETRY_DELAY);
    } else {
      // Evaluated before stop runs, while the state is still Preparing, so it names the failed
      // item rather than the list's current one.
      stop(getNowPlayingText());
    }
    // Returning true marks the error handled, so MediaPlayer does not also call the completion
    // listener.
    return true;
  }

  /** Stops the player, keeping the track's position; error names a track that failed. */
  private void stop(String error) {
    handler.removeCallbacks(retry);
    preparePending = false;
    leaveTrack();
    if (player != null) {
      // reset keeps the player for reuse; only onDestroy releases it.
      player.reset();
    }
    setState(State.Stopped, error);
  }

  /** Keeps the position of the track the player leaves. */
  private void leaveTrack() {
    // Only a prepared player has a position to save.
    if (isPrepared()) {
      saveProgress(player.getCurrentPosition());
    }
  }

  private void saveProgress(int position) {
    // A live stream's position is never kept.
    if (cache != null && item != null && !item.mediaType.isLiveStream()) {
      cache.setProgress(item.uri, position);
    }
  }

  private void setState(State newState, String error) {
    state = newState;
    if (playlist != null) {
      // The playlist's copy of the state follows every change.
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // A null error marks a plain state change.
    intent.putExtra(EXTRA_ERROR, error);
    sendBroadcast(intent);
  }

  public State getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isPrepared() {
    return state == State.Playing || state == State.Paused;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null) {
      // A new list takes the current state at once.
      playlist.playerState = state;
    }
  }

  /** Clearing it drops a retry that waits to prepare the track again. */
  public void setPreparePending(boolean pending) {
    // Dropping a waiting retry stops the player instead of leaving it in Preparing.
    if (!pending && preparePending) {
      stop(null);
    }
    preparePending = pending;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public int getCurrentPosition() {
    // -1 while preparing or stopped, when there is no position.
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    // A seek before the track is prepared is ignored.
    if (isPrepared()) {
      player.seekTo(position);
    }
  }

  public String getNowPlayingText() {
    AudioItem current = getCurrentItem();
    if (current == null) {
      return "";
    }
    // A track without a title shows its URI.
    return current.title != null && current.title.length() > 0 ? current.title : current.uri;
  }

  /** The track the player holds, else the list's current one. */
  public AudioItem getCurrentItem() {
    // Once stopped, the held item may lag the list, so the list's current track is reported.
    if (item != null && state != State.Stopped) {
      return item;
    }
    return playlist != null ? playlist.getItem(playlist.getCurrentIndex()) : null;
  }
}
