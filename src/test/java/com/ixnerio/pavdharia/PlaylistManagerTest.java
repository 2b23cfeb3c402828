/*
 * Runs the playlist manager service against a local WebServer that serves an RSS feed. Each test
 * builds a Host, starts the activity through start() so the manager's work is done, and then
 * checks the row count, the status read back through readStatus, the saved JSON file, the
 * broadcasts sent or the request count on the server. The tests cover feed expansion on a first
 * start, reuse of a saved list for a day, the refresh menu action, a feed that is not RSS,
 * cancelling during expansion, writing and reading a playlist file, and requests the manager
 * cannot serve.
 */
package com.ixnerio.pavdharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * An RSS 2.0 channel with two items, each carrying an audio enclosure; expansion turns each item
   * into one row.
   */
  static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly</title>"
      + "<item><title>Episode 1</title><description>The first</description>"
      + "<enclosure url=\"http://podcast.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Episode 2</title><description>The second</description>"
      + "<enclosure url=\"http://podcast.example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";
  /**
   * The name the manager saves the list under in the app's files; the staleness test rewrites its
   * timestamp.
   */
  private static final String FILE = "Audio309325_playlist.json";
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * host.run after setup delivers the load, expand and save intents the activity started, so their
   * results can be asserted as soon as this returns.
   */
  private static ActivityController<Audio309325> start(Host host) {
    ActivityController<Audio309325> controller = Robolectric.buildActivity(Audio309325.class).setup();
    host.run();
    return controller;
  }

  private static int rows(ActivityController<Audio309325> controller) {
    return ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  /**
   * Looks through every broadcast the application has sent during this test for one with the given
   * action.
   */
  private boolean broadcast(String action) {
    for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
      if (action.equals(intent.getAction())) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void firstStartExpandsTheFeedAndSavesIt() throws Exception {
    try (WebServer server = new WebServer().serve("/feed.rss", "application/rss+xml", FEED)) {
      ActivityController<Audio309325> controller = start(new Host());
      assertTrue(broadcast(Audio309325_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
      // Three tracks and the feed's two episodes in its place.
      assertEquals(5, rows(controller));
      assertEquals(PlaylistStatus.SAVED, Audio309325_PlaylistManager.readStatus(app));
      assertTrue(app.getFileStreamPath(FILE).exists());
    }
  }

  @Test
  public void savedListIsFreshForADayThenStale() throws Exception {
    try (WebServer server = new WebServer().serve("/feed.rss", "application/rss+xml", FEED)) {
      Host host = new Host();
      // The first start fetches and saves the list; host.run after destroy handles whatever the
      // teardown started before the request count is taken.
      start(host).pause().stop().destroy();
      host.run();
      int requests = server.requests;

      // Within a day the saved file is used as it is: status FRESH, the loaded broadcast is sent
      // and the server gets no new request.
      ActivityController<Audio309325> second = start(host);
      assertEquals(PlaylistStatus.FRESH, Audio309325_PlaylistManager.readStatus(app));
      assertTrue(broadcast(Audio309325_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
      assertEquals(5, rows(second));
      assertEquals(requests, server.requests);
      second.pause().stop().destroy();
      host.run();

      File file = app.getFileStreamPath(FILE);
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
      // Moving the timestamp back two days (172,800,000 ms) makes the file stale, so the next
      // start fetches the feed once more.
      json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 3600000L);
      Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
      start(host);
      assertEquals(requests + 1, server.requests);
    }
  }

  @Test
  public void refreshActionExpandsAgainAndStopsSpinning() throws Exception {
    try (WebServer server = new WebServer().serve("/feed.rss", "application/rss+xml", FEED)) {
      // Gives track 0 a 3000 ms duration so the player can start it once the refresh is done.
      ShadowMediaPlayer.addMediaInfo(PlaybackTest.source(0), new ShadowMediaPlayer.MediaInfo(3000, 0));
      Host host = new Host();
      Audio309325 activity = start(host).get();
      AudioService service = host.service(AudioService.class);
      assertEquals(AudioService.State.Stopped, service.getState());
      int requests = server.requests;
      MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(Menu.FIRST);
      assertTrue(activity.onOptionsItemSelected(refresh));
      // The action view is the spinner shown while the refresh is pending; it is cleared once
      // host.run has handled the refresh.
      assertNotNull(refresh.getActionView());
      host.run();
      assertEquals(requests + 1, server.requests);
      assertNull(refresh.getActionView());
      // The stopped player starts the refreshed list from its first track.
      assertEquals(AudioService.State.Playing, service.getState());
      assertEquals(0, service.getPlaylist().getCurrentIndex());
    }
  }

  @Test
  public void feedThatIsNotRssLeavesTheOtherTracks() throws Exception {
    // The server answers with an HTML page, so no episodes replace the feed and only the three
    // other tracks remain.
    try (WebServer server = new WebServer().serve("/feed.rss", "text/html", "<html><body>Moved</body></html>")) {
      assertEquals(3, rows(start(new Host())));
    }
  }

  @Test
  public void cancelDuringExpansionEndsCancelled() throws Exception {
    try (WebServer server = new WebServer().serve("/feed.rss", "application/rss+xml", FEED)) {
      Host host = new Host();
      Audio309325_PlaylistManager manager = host.service(Audio309325_PlaylistManager.class);
      // The hook runs when the server receives the feed request, so the cancel reaches the manager
      // in the middle of expansion.
      server.onRequest = () -> manager.onStartCommand(
          new Intent(Audio309325_PlaylistManager.ACTION_CANCEL), 0, 99);
      start(host);
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio309325_PlaylistManager.readStatus(app));
      // A cancelled expansion must not report itself as expanded.
      assertFalse(broadcast(Audio309325_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
    }
  }

  @Test
  public void playlistFileReadsBackWhatWasWritten() throws Exception {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = "list";
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // The arguments are URIs, titles, descriptions and media types; the second item's null
    // description and "shoutcast" type are checked after reading back.
    builder.setTracks(new String[] {"http://a/1.mp3", "http://a/2.mp3"}, new String[] {"One", "Two"},
        new String[] {"First", null}, new String[] {"audio", "shoutcast"});
    Playlist written = builder.build();
    written.setCurrentIndex(1);
    // Set after build(), so it shows that the writer takes the artist from the item as it is at
    // write time.
    written.items.get(0).artist = "Artist";
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("p")))) {
      new Playlist.PlaylistFile(written).write(out);
    }

    Playlist.PlaylistFile file = new Playlist.PlaylistFile();
    file.read(app, "p");
    // A Playlist built from the file must match the written one in items, order, modes and current
    // index.
    Playlist read = new Playlist(file, app);
    assertTrue(read.isSameAs(written));
    assertEquals(written.items, read.items);
    assertEquals("Artist", read.items.get(0).artist);
    assertEquals(null, read.items.get(1).description);
    assertEquals(AudioItem.MediaType.SHOUTCAST, read.items.get(1).mediaType);
    assertEquals(written.shuffleOrder, read.shuffleOrder);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
    assertEquals(1, read.getCurrentIndex());
    // The write stamps the file with the current time, checked here to within a minute.
    assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);
  }

  @Test
  public void managerReportsRequestsItCannotServe() {
    Host host = new Host();
    // A load request with no file name extra ends in ERROR_LOADING.
    app.startService(new Intent(Audio309325_PlaylistManager.ACTION_LOAD, null, app,
        Audio309325_PlaylistManager.class));
    host.run();
    assertEquals(PlaylistStatus.ERROR_LOADING, Audio309325_PlaylistManager.readStatus(app));

    // With no current playlist there is nothing to save, so the save ends in ERROR_SAVING and an
    // error broadcast.
    Audio309325_PlaylistManager.setCurrentPlaylist(null);
    app.startService(new Intent(Audio309325_PlaylistManager.ACTION_SAVE, null, app,
        Audio309325_PlaylistManager.class).putExtra(Audio309325_PlaylistManager.EXTRA_FILENAME, FILE));
    host.run();
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio309325_PlaylistManager.readStatus(app));
    assertTrue(broadcast(Audio309325_PlaylistManager.BROADCAST_ERROR));
  }
}
