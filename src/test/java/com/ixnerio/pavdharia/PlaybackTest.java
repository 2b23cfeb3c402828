/*
 * Drives the main activity and the player service together under Robolectric, with a Host
 * delivering each started intent and binding to its real service. Setup registers a fake duration
 * for each of the three tracks, builds the activity, runs the host and keeps the AudioService that
 * the activity is bound to. Every helper that acts on the screen (tap, click, idle) ends with
 * host.run(), so whatever the action started has reached its service and the main looper is idle
 * before a test asserts. Each test checks the service's state and playlist index alongside what
 * the screen shows: buttons, times, toasts.
 */
package com.ixnerio.pavdharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The player service and the screen's music controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Tests use these indexes as playlist positions: tap(1) expects track 1, "Evening song", to
   * play. Index 0 is a bundled raw resource and the other two are http addresses.
   */
  static final String[] URIS = {"android.resource://com.ixnerio.pavdharia/raw/tone",
      "http://media.example.com/audio/evening.mp3", "http://radio.example.com:8000/"};
  /**
   * Durations in milliseconds, one per entry of URIS; 65000 ms is shown as "1:05".
   */
  static final int[] LENGTHS = {3000, 65000, 4000};

  /**
   * Fields are rebuilt for each test by setUp; a test that recreates the activity must replace
   * controller and activity itself.
   */
  Host host;
  ActivityController<Audio309325> controller;
  Audio309325 activity;
  AudioService service;

  @Before
  public void setUp() {
    for (int i = 0; i < URIS.length; i++) {
      // The second MediaInfo argument is the preparation delay, so each track is reported prepared
      // at once.
      ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(LENGTHS[i], 0));
    }
    // Built before the activity so the bind results for the cache and player services are in place
    // when setup() binds them.
    host = new Host();
    controller = Robolectric.buildActivity(Audio309325.class).setup();
    activity = controller.get();
    host.run();
    // The Host returns the instance it created while registering bind results, so this is the same
    // service the activity talks to.
    service = host.service(AudioService.class);
  }

  static DataSource source(int track) {
    // The shadow matches media by data source, so the key must be built the way the player sets
    // it: a context-and-Uri source for the resource track and a plain string for the http tracks.
    return track > 0 ? DataSource.toDataSource(URIS[track])
        : DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URIS[track]));
  }

  /**
   * A fixed 480 by 1600 layout makes the RecyclerView create its row views. getChildAt(row) equals
   * the adapter position only while every row fits from the top.
   */
  void tap(int row) {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    list.getChildAt(row).performClick();
    host.run();
  }

  void click(int id) {
    activity.findViewById(id).performClick();
    host.run();
  }

  void idle(int millis) {
    // Advancing the main looper's clock runs delayed tasks such as time updates, track ends,
    // retries and the pause blink; host.run then handles intents those tasks started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.run();
  }

  String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  void assertPlaying(int track) {
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(track, service.getPlaylist().getCurrentIndex());
  }

  @Test
  public void tapOnARowPlaysIt() {
    tap(1);
    assertPlaying(1);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("Evening song", text(R.id.now_playing));
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("1:05", text(R.id.time_total));
  }

  @Test
  public void pauseBlinksPlayResumesStopResets() {
    tap(1);
    // After 5000 ms of playback, pausing shows "0:05".
    idle(5000);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, service.getState());
    int paused = service.getCurrentPosition();
    assertEquals("0:05", text(R.id.time_current));
    View time = activity.findViewById(R.id.time_current);
    // While paused, the current time toggles every 500 ms: invisible after the first half second,
    // visible again after the next.
    idle(500);
    assertEquals(View.INVISIBLE, time.getVisibility());
    idle(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    idle(500);
    click(R.id.play);
    assertPlaying(1);
    // A click lets the looper's clock run a frame or two.
    assertEquals(paused, service.getCurrentPosition(), 100);
    // Resuming ends the blink with the time visible, even though it was stopped mid-cycle.
    assertEquals(View.VISIBLE, time.getVisibility());
    click(R.id.stop);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
  }

  @Test
  public void nextAndPreviousGoThroughTheServiceOnlyForThisList() {
    tap(0);
    click(R.id.next);
    assertPlaying(1);
    assertEquals("Evening song", text(R.id.now_playing));
    click(R.id.prev);
    assertPlaying(0);

    // The activity's own list, kept so it can be compared after the service is handed a different
    // one.
    Playlist mine = service.getPlaylist();
    Playlist.Builder builder = new Playlist.Builder(activity);
    builder.id = "another list";
    // Only URIs are given; the remaining arguments are titles, descriptions and media types, as
    // the file round-trip test shows.
    builder.setTracks(new String[] {URIS[2]}, null, null, null);
    Playlist other = builder.build();
    service.setPlaylist(other);
    // After the swap, next still moves the activity's list from 0 to 1, while the service's new
    // list stays at 0 and the item it reports is still track 0.
    click(R.id.next);
    assertEquals(1, mine.getCurrentIndex());
    assertEquals(0, other.getCurrentIndex());
    assertEquals(URIS[0], service.getCurrentItem().uri);
  }

  @Test
  public void trackEndFollowsTheRepeatMode() {
    tap(0);
    // Idling exactly track 0's 3000 ms reaches its end, and the starting mode moves on to track 1.
    idle(LENGTHS[0]);
    assertPlaying(1);
    click(R.id.indicator_repeat);
    assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
    idle(LENGTHS[1]);
    assertPlaying(1);
    // Repeat-current restarts the same track, so the position falls back to near zero.
    assertEquals(0, service.getCurrentPosition(), 100);
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    idle(LENGTHS[1]);
    assertPlaying(2);
    idle(LENGTHS[2]);
    // Repeat-all wraps from the last track, 2, back to 0.
    assertPlaying(0);
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    // With repeat off, previous from track 0 still wraps to the last track, but the end of that
    // last track stops playback and keeps index 2.
    click(R.id.prev);
    assertPlaying(2);
    idle(LENGTHS[2]);
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals(2, service.getPlaylist().getCurrentIndex());
  }

  @Test
  public void shuffleTogglesIsKeptAndPlaysInItsOrder() {
    ImageView indicator = (ImageView) activity.findViewById(R.id.indicator_shuffle);
    // Filters are compared with equals, so these only need to differ between the two modes,
    // whatever their colours.
    Object off = indicator.getColorFilter();
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    Object on = indicator.getColorFilter();
    assertNotEquals(off, on);

    Playlist list = service.getPlaylist();
    // Tapping the row at the second shuffle position and pressing next plays the third shuffle
    // position, not the next row.
    tap(list.shuffleOrder.get(1));
    click(R.id.next);
    assertPlaying(list.shuffleOrder.get(2));
    // The refreshed list comes from the playlist manager with an order of its own.
    activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
    host.run();
    // The list must be read again after the refresh; the old reference no longer holds the order
    // the service plays.
    list = service.getPlaylist();
    tap(list.shuffleOrder.get(0));
    click(R.id.next);
    assertPlaying(list.shuffleOrder.get(1));

    // The Host and its services outlive the destroyed activity, so the shuffle mode kept by the
    // service is shown again on the new screen.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(Audio309325.class).setup();
    activity = controller.get();
    host.run();
    indicator = (ImageView) activity.findViewById(R.id.indicator_shuffle);
    assertEquals(on, indicator.getColorFilter());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    assertEquals(off, indicator.getColorFilter());
  }

  @Test
  public void draggingTheSeekBarSeeks() {
    tap(1);
    SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
    // Calling the listener directly with fromUser true stands in for a drag to 30000 ms, which
    // shows as "0:30".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
    host.run();
    assertEquals(30000, service.getCurrentPosition(), 100);
    assertEquals("0:30", text(R.id.time_current));
  }

  @Test
  public void aTrackThatFailsToPrepareIsRetriedThenReported() {
    // Replaces track 1's media info with a negative preparation delay, so the shadow never reports
    // it prepared and only the injected errors move the player on.
    ShadowMediaPlayer.addMediaInfo(source(1), new ShadowMediaPlayer.MediaInfo(LENGTHS[1], -1));
    tap(1);
    // Each error below MAX_RETRIES leaves the player Preparing, and the retry after RETRY_DELAY
    // raises retryCount by one.
    for (int i = 0; i < AudioService.MAX_RETRIES; i++) {
      shadowOf(service.player).invokeErrorListener(1, 0);
      assertEquals(AudioService.State.Preparing, service.getState());
      idle(AudioService.RETRY_DELAY);
      assertEquals(i + 1, service.retryCount);
    }
    // One error beyond the limit stops playback and reports the track by its title.
    shadowOf(service.player).invokeErrorListener(1, 0);
    host.run();
    assertEquals(AudioService.State.Stopped, service.getState());
    assertEquals("Unable to play Evening song", ShadowToast.getTextOfLatestToast());
  }

  /** The status text, a running refresh and the controls survive recreation. */
  @Test
  public void recreationKeepsStatusTextRefreshSpinnerAndControls() {
    tap(1);
    idle(42000);
    // Recreating before host.run leaves the refresh pending, so the new activity must restore its
    // spinner from saved state.
    activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST));
    activity = controller.recreate().get();
    assertEquals("Evening song", text(R.id.now_playing));
    assertNotNull(shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST).getActionView());
    // The player is bound before the list comes from the playlist manager.
    host.run();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    assertEquals("1:05", text(R.id.time_total));
    SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
    assertTrue(bar.isEnabled());
    assertEquals("0:42", text(R.id.time_current));
    // 42000 plus 3500 ms is 45500: the text floors it to "0:45" and the bar's progress lies within
    // 500 of 45000.
    idle(3500);
    assertEquals("0:45", text(R.id.time_current));
    assertEquals(45000, bar.getProgress(), 500);

    click(R.id.pause);
    // Recreating while paused must restart the blink on the new activity's time view.
    activity = controller.recreate().get();
    host.run();
    idle(500);
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
  }
}
