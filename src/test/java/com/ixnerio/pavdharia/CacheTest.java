/*
 * Drives the real screen and cache service through the list's context-menu entries, serving tracks
 * from a local web server, and checks the status broadcasts, the stored file, playback of the
 * cached copy, queuing without playing, cancelling a held download, deleting online and offline,
 * the already-in-cache answer, reloading the cache file in a new service, restarting a saved
 * position, and the errors reported. Downloads run on real background threads, so each wait polls
 * a condition while idling the main looper.
 */
package com.ixnerio.pavdharia;

import static com.ixnerio.pavdharia.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** Downloads through the context menu, and the cache file. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * The track on row 1 of the list; every tap on row 1 acts on it.
   */
  static final String URI = "http://media.example.com/audio/evening.mp3";
  /**
   * The path the local server answers for URI.
   */
  static final String PATH = "/audio/evening.mp3";
  /**
   * Prefix of the cache service's broadcast actions.
   */
  static final String AC = "com.ixnerio.pavdharia.AudioCache.broadcast.";
  /**
   * The bytes the server sends and the stored file is compared to.
   */
  static final byte[] SONG = {'I', 'D', '3', 4, 0, 7, 1, 2};
  // The screen's context menu groups.
  static final int ALARM_SOUND = 3, CACHE_TRACK = 11, QUEUE = 12, REMOVE = 13, DOWNLOAD = 14,
      STREAM = 15, STOP = 17, RESTART = 18, DELETE = 19;

  Host host;
  Audio309325 activity;
  AudioCacheService cache;

  @Before
  public void start() {
    host = new Host();
    // The screen is set up first, since its bind is what loads the cache service the tests read.
    activity = Robolectric.buildActivity(Audio309325.class).setup().get();
    host.run();
    cache = host.service(AudioCacheService.class);
  }

  /** The entry of that group in the row's context menu, as the screen builds it, or null. */
  MenuItem entry(int group, int index) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    // Built as the screen builds it for that row, so an entry's presence follows the row's state.
    activity.onCreateItemContextMenu(menu, index);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  void tap(int group, int index) {
    MenuItem item = entry(group, index);
    // The message names the group that was missing.
    assertNotNull("group " + group + " not offered", item);
    activity.onContextItemSelected(item);
  }

  /** Background threads run for real: idle the main looper until done, 10 s at most. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // 1000 polls of 10 ms give the 10 s; each idle runs posted work such as broadcasts and toasts,
    // and the final assert fails the test on a timeout.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The download thread may broadcast meanwhile: toArray copies the list under its lock. */
  List<Intent> sent(String action) {
    List<Intent> found = new ArrayList<>();
    // Broadcasts pile up across the whole test, so counts include earlier steps.
    for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents().toArray(new Intent[0])) {
      if (action.equals(intent.getAction())) {
        found.add(intent);
      }
    }
    return found;
  }

  /** The index of the track the screen asked the player to play, or -1. */
  int played() {
    // Reads the row extra of the first started service intent carrying the player's play action.
    String play = host.service(AudioService.class).getPlayAction();
    for (Intent intent : shadowOf(activity.getApplication()).getAllStartedServices()) {
      if (play.equals(intent.getAction())) {
        return intent.getIntExtra("com.ixnerio.pavdharia.extra.TRACK_INDEX", -1);
      }
    }
    return -1;
  }

  File downloaded() throws Exception {
    // Stands in for a finished download: the file sits where the cache would put it and the item
    // is marked done, with no network.
    File file = new File(cache.makeFilePath(URI));
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), SONG);
    cache.setFilePath(URI, file.getPath());
    cache.setDownloaded(URI, true);
    cache.setStatus(URI, DOWNLOADED);
    return file;
  }

  @Test
  public void downloadAndPlayStoresTheServedFileThenPlaysIt() throws Exception {
    // Closing the server in try-with-resources also holds if an assert fails.
    try (WebServer server = new WebServer().serve(PATH, 200, "audio/mpeg", SONG)) {
      tap(CACHE_TRACK, 1);
      host.run();
      await(() -> cache.getStatus(URI) == DOWNLOADED);
      List<CacheItem.CacheStatus> statuses = new ArrayList<>();
      for (Intent intent : sent(AC + "STATUS_CHANGE")) {
        statuses.add(valueOf(intent.getStringExtra("com.ixnerio.pavdharia.extra.STATUS")));
      }
      // Exactly three status broadcasts, in this order.
      assertEquals(List.of(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
      File file = new File(cache.getFilePath(URI));
      // The file lives directly in the cache directory.
      assertEquals(cache.getCachePath(), file.getParent());
      assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
      assertEquals("Downloaded Evening song", ShadowToast.getTextOfLatestToast());
      assertEquals(1, played());
      // The player takes the cached file, not the URL.
      DataSource local = DataSource.toDataSource(file.getPath());
      // Media info for the local path, 5000 ms long, lets the shadow player take that source.
      ShadowMediaPlayer.addMediaInfo(local, new ShadowMediaPlayer.MediaInfo(5000, 0));
      host.run();
      // The player's source is the local file, not URI.
      assertEquals(local, shadowOf(host.service(AudioService.class).player).getDataSource());
    }
  }

  @Test
  public void queueDownloadsWithoutPlayingAndTheDownloadPlaysLater() throws Exception {
    try (WebServer server = new WebServer().serve(PATH, 200, "audio/mpeg", SONG)) {
      // QUEUE only downloads; DOWNLOAD on a downloaded row then plays it.
      tap(QUEUE, 1);
      host.run();
      await(() -> cache.getStatus(URI) == DOWNLOADED);
      assertTrue(new File(cache.getFilePath(URI)).exists());
      assertEquals(-1, played());
      tap(DOWNLOAD, 1);
      assertEquals(1, played());
    }
  }

  @Test
  public void removeFromQueueCancelsTheDownloadAndTheSoundWaitingForIt() throws Exception {
    // A server that answers only once the cancel is in, so the download is surely queued.
    CountDownLatch gate = new CountDownLatch(1);
    // Port 0 takes a free port on loopback.
    HttpServer held = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    held.createContext("/", exchange -> {
      try {
        // Each request waits here until the gate opens.
        gate.await();
      } catch (InterruptedException ignored) {
      }
      exchange.sendResponseHeaders(200, SONG.length);
      exchange.getResponseBody().write(SONG);
      exchange.close();
    });
    held.start();
    // WebServer sets the proxy and clears it on close; the held server stands in for it.
    try (WebServer server = new WebServer()) {
      // Pointing the proxy port at the held server sends the download there.
      System.setProperty("http.proxyPort", String.valueOf(held.getAddress().getPort()));
      shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      tap(ALARM_SOUND, 1);
      // Both taps come before host.run, so the remove is in before the download runs.
      tap(REMOVE, 1);
      host.run();
      // Opened only after the cancel, so the held request can then finish.
      gate.countDown();
      await(() -> cache.getStatus(URI) == CANCELLED);
      // A cancelled download leaves the cache directory empty.
      assertArrayEquals(new String[0], new File(cache.getCachePath()).list());
      tap(QUEUE, 1);
      host.run();
      await(() -> cache.getStatus(URI) == DOWNLOADED);
      host.run();
      // After a later download of the same track completes, the alarm sound is still unset, so the
      // cancelled request set nothing.
      assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    } finally {
      // Opened again in case the test failed earlier, so no server thread stays blocked before
      // stop.
      gate.countDown();
      held.stop(0);
    }
  }

  @Test
  public void deleteRemovesTheFileAndTheTrackIsReadyAgain() throws Exception {
    File file = downloaded();
    tap(DELETE, 1);
    await(() -> cache.getStatus(URI) == READY);
    assertFalse(file.exists());
    assertFalse(cache.isDownloaded(URI));
    // Exactly one DELETED broadcast for the delete.
    assertEquals(1, sent(AC + "DELETED").size());

    // The file is on the device: a download is deleted offline too.
    downloaded();
    // A null network info puts the device offline.
    shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
        .setActiveNetworkInfo(null);
    tap(DELETE, 1);
    await(() -> cache.getStatus(URI) == READY);
    assertFalse(file.exists());
  }

  @Test
  public void aSecondDownloadAnswersAlreadyInCacheWithoutTheNetwork() throws Exception {
    try (WebServer server = new WebServer().serve(PATH, 200, "audio/mpeg", SONG)) {
      downloaded();
      // The file is already marked downloaded, so the call answers without a request.
      assertTrue(cache.downloadItem(URI, false, true));
      // Idling delivers the broadcast posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(1, sent(AC + "ALREADY_IN_CACHE").size());
      // The local server saw no request.
      assertEquals(0, server.requests);
      assertEquals(1, played());
    }
  }

  @Test
  public void aNewServiceLoadsTheSavedCacheFile() throws Exception {
    // The screen's bind loaded a file that isn't there yet: an empty cache.
    assertEquals("Audio309325_cache.dat", cache.cacheFileName);
    // The bind loaded once, at setup.
    assertEquals(1, sent(AC + "LOADED").size());
    assertFalse(cache.hasItem(URI));
    File file = downloaded();
    cache.setProgress(URI, 5000);
    String episode = "http://podcast.example.com/ep1.mp3";
    cache.setStatus(episode, QUEUED);
    // Destroying the service is what writes the cache file the fresh one reads.
    cache.onDestroy();
    host.run();

    // Built directly, so loadCache is called by hand.
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.loadCache("Audio309325_cache.dat");
    host.run();
    assertEquals(DOWNLOADED, fresh.getStatus(URI));
    assertEquals(file.getPath(), fresh.getFilePath(URI));
    assertTrue(fresh.isDownloaded(URI));
    // The saved position survives the reload.
    assertEquals(5000, fresh.getItem(URI).getProgress());
    // No download outlives the service: a queued one comes back cancelled, to be asked again.
    assertEquals(CANCELLED, fresh.getStatus(episode));
  }

  @Test
  public void restartSetsTheSavedPositionOfATrackNotPlayingToZero() {
    // Nothing plays yet: the list's current row offers neither Stop nor Restart.
    assertNull(entry(STOP, 0));
    // Restart is offered only on a row other than the playing one.
    assertNull(entry(RESTART, 0));
    cache.setProgress(URI, 5000);
    tap(RESTART, 1);
    // Restart on a row that isn't playing only resets its saved position.
    assertEquals(0, cache.getItem(URI).getProgress());
    // A 65000 ms media info for URI lets the stream start, after which row 1 offers Stop.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(65000, 0));
    tap(STREAM, 1);
    host.run();
    assertNotNull(entry(STOP, 1));
  }

  @Test
  public void refusedTypesAndFailedRequestsAreReportedAndNoNetworkRefused() throws Exception {
    // An HTML answer is refused by its content type.
    try (WebServer server = new WebServer().serve(PATH, "text/html", "<html>Sign in</html>")) {
      tap(QUEUE, 1);
      host.run();
      await(() -> sent(AC + "ERROR").size() == 1);
      assertEquals(ERROR, cache.getStatus(URI));
      // The ERROR broadcast's file extra carries the reason, here the type.
      assertTrue(sent(AC + "ERROR").get(0).getStringExtra("com.ixnerio.pavdharia.extra.FILE")
          .contains("text/html"));
      assertEquals("Could not download Evening song", ShadowToast.getTextOfLatestToast());

      // The same path now answers 503 with the right type.
      server.serve(PATH, 503, "audio/mpeg", SONG);
      tap(QUEUE, 1);
      host.run();
      await(() -> sent(AC + "ERROR").size() == 2);
      assertEquals(ERROR, cache.getStatus(URI));
      assertTrue(sent(AC + "ERROR").get(1).getStringExtra("com.ixnerio.pavdharia.extra.FILE")
          .contains("503"));
      // A failed download leaves no file behind.
      assertFalse(new File(cache.getFilePath(URI)).exists());

      // The count is taken before going offline, to show that no request follows.
      int requests = server.requests;
      shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
          .setActiveNetworkInfo(null);
      tap(CACHE_TRACK, 1);
      // No new service start is pending, so the offline tap was refused before reaching the cache.
      assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
      assertEquals(requests, server.requests);
    }
  }
}
