package com.ixnerio.pavdharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service: plays the playlist's items with a MediaPlayer.
 */
public class AudioService extends Service {

  public enum State {
    Stopped, Preparing, Playing, Paused
  }

  /** Sent on each change of the player's state. */
  static final String BROADCAST_STATE = "com.ixnerio.pavdharia.AudioService.broadcast.STATE_CHANGED";

  static final String ACTION_PLAY = "com.ixnerio.pavdharia.AudioService.action.PLAY";
  static final String ACTION_PAUSE = "com.ixnerio.pavdharia.AudioService.action.PAUSE";
  static final String ACTION_STOP = "com.ixnerio.pavdharia.AudioService.action.STOP";
  static final String ACTION_NEXT = "com.ixnerio.pavdharia.AudioService.action.NEXT";
  static final String ACTION_PREVIOUS = "com.ixnerio.pavdharia.AudioService.action.PREVIOUS";

  int retryCount;
  private State state = State.Stopped;
  private Playlist playlist;

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioService>(this);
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
  }

  public void setPreparePending(boolean pending) {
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
    return -1;
  }

  public int getDuration() {
    return -1;
  }

  public void seekTo(int position) {
  }

  public String getNowPlayingText() {
    AudioItem item = getCurrentItem();
    return item != null ? item.title : "";
  }

  public AudioItem getCurrentItem() {
    return playlist != null ? playlist.getItem(playlist.getCurrentIndex()) : null;
  }
}
